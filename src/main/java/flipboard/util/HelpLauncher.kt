package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import okhttp3.HttpUrl

object HelpLauncher {
    /** The device's push token, as the help desk would send its replies to it. */
    var pushToken: String? = null
        private set

    @JvmStatic
    fun updateToken(context: Context, token: String?) {
        pushToken = token
    }

    /**
     * Whether a pushed message is the help desk's own (its origin says so): the help desk's
     * replies are read on the help page, so such a message ends here.
     */
    @JvmStatic
    fun handleNotification(context: Context, data: Map<String, String>) = data["origin"] == "helpshift"

    /**
     * Opens the account help page, saying where the user came from.
     */
    @JvmStatic
    fun contactSupport(activity: Activity, from: String) {
        val url = HttpUrl.get(FlipboardManager.instance.flapBaseUrl + "/").resolve(ConfigHolder.getConfig().accountHelpURLString)!!
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.newBuilder().addQueryParameter("from", from).build().toString())))
    }
}
