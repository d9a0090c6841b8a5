package flipboard.util

import flipboard.service.FlipboardManager

object AccountErrorHelper {
    /**
     * The device's user agent, with the app's name and version.
     */
    @JvmStatic
    fun formatUserAgent(userAgent: String?): String = "${userAgent ?: ""} Flipboard/${FlipboardManager.instance.usageTracker.version}".trim()
}
