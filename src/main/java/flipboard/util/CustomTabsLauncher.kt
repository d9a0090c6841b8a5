package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsIntent
import android.support.customtabs.CustomTabsService

/**
 * Opens a page in a custom tab of an installed browser that offers them.
 */
object CustomTabsLauncher {
    /**
     * Without a browser that offers custom tabs, fallback is told instead.
     */
    @JvmStatic
    fun launch(context: Context, customTabsIntent: CustomTabsIntent, uri: Uri, fallback: ConfirmationHelper.OnConfirmListener) {
        val browsers = context.packageManager.queryIntentServices(Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0)
        if (browsers.isEmpty()) {
            fallback.onConfirm()
        } else {
            customTabsIntent.intent.setPackage(browsers[0].serviceInfo.packageName)
            customTabsIntent.launchUrl(context, uri)
        }
    }
}
