package flipboard.util

import android.content.Context
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.User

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

    /**
     * Notes a sign-in to service: the user and the services it now holds.
     */
    @JvmStatic
    fun logLogin(user: User, accounts: Collection<Account>, service: String?, relogin: Boolean) =
            logger.info("login %s (relogin %s): user %s, services %s", service, relogin, user.userId, accounts.map { it.service })

    /**
     * Notes that a screen needed the user's account with service and found none; with report,
     * it also goes to the crash reports.
     */
    @JvmStatic
    fun handleMissingAccount(context: Context?, navFrom: String?, service: String, report: Boolean) {
        logger.warn("no %s account (from %s)", service, navFrom)
        if (report) CrashLogger.logNonFatal(IllegalStateException("missing $service account"), navFrom)
    }
}
