package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import okhttp3.HttpUrl

object HelpLauncher {
    /**
     * Opens the account help page, saying where the user came from.
     */
    @JvmStatic
    fun contactSupport(activity: Activity, from: String) {
        val url = HttpUrl.get(FlipboardManager.instance.flapBaseUrl + "/").resolve(ConfigHolder.getConfig().accountHelpURLString)!!
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.newBuilder().addQueryParameter("from", from).build().toString())))
    }
}
