package flipboard.util

import flipboard.service.FlipboardManager

object AccountErrorHelper {
    private val logger = Log.get("account")

    @JvmStatic
    fun log(message: String) = logger.info("%s", message)

    /**
     * Notes where the app is, for the debug log.
     */
    @JvmStatic
    fun trace(where: String) = logger.debug("%s", where)

    /**
     * The device's user agent, with the app's name and version.
     */
    @JvmStatic
    fun formatUserAgent(userAgent: String?): String = "${userAgent ?: ""} Flipboard/${FlipboardManager.instance.usageTracker.version}".trim()
}
