package flipboard.util

import android.support.design.widget.Snackbar
import android.view.View
import flipboard.activities.FlipboardActivity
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
     * A snackbar over view with the message messageRes and, when actionRes is not 0, a button
     * that runs action.
     */
    @JvmStatic
    fun showSnackbar(view: View, activity: FlipboardActivity, messageRes: Int, actionRes: Int, action: (() -> Unit)? = null) {
        val snackbar = Snackbar.make(view, activity.getString(messageRes), Snackbar.LENGTH_LONG)
        if (actionRes != 0) {
            snackbar.setAction(actionRes) { action?.invoke() }
        }
        snackbar.show()
    }

    /**
     * The device's user agent, with the app's name and version.
     */
    @JvmStatic
    fun formatUserAgent(userAgent: String?): String = "${userAgent ?: ""} Flipboard/${FlipboardManager.instance.usageTracker.version}".trim()
}
