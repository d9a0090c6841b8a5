package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.design.widget.Snackbar
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.ConfigService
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

    /** Reports a call from where that came off the main thread, where it must run. */
    @JvmStatic
    fun assertOnMainThread(where: String) {
        if (!flipboard.toolbox.ActivityUtils.isMainThread()) CrashLogger.logNonFatal(IllegalStateException("off the main thread: $where"), null)
    }

    /**
     * The like button's icon for an item of service: filled when liked.
     */
    @JvmStatic
    fun getLikeIconResource(service: ConfigService, liked: Boolean): Int = if (liked) R.drawable.ic_liked else R.drawable.ic_like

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

    /**
     * Where the content of uri lies: the path of a file, the file a content provider keeps it in,
     * or the address of a web page; null when that is not known.
     */
    @JvmStatic
    fun getFilePathFromUri(uri: Uri, context: Context): String? = when (uri.scheme) {
        "file" -> uri.path
        "http", "https" -> uri.toString()
        "content" -> try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: Exception) {
            null
        }
        else -> null
    }

    /**
     * Notes a sign-in to service: the user and the services it now holds.
     */
    @JvmStatic
    fun logLogin(user: User, accounts: Collection<Account>, service: String?, relogin: Boolean) =
            logger.info("login %s (relogin %s): user %s, services %s", service, relogin, user.userId, accounts.map { it.service })

    /**
     * Notes a sign-out of service: the user it was; with report, it also goes to the crash
     * reports' breadcrumbs.
     */
    @JvmStatic
    fun handleSignOut(user: User, context: Context, service: String, report: Boolean) {
        logger.info("sign out of %s: user %s", service, user.userId)
        if (report) FlipboardManager.instance.crashInfo.breadcrumbs.add("signed out of $service")
    }

    /**
     * Tells the news-stream app which user the app has, so that it syncs to it; it hears only
     * with its permission.
     */
    @JvmStatic
    fun fireSstreamIntent(user: User, tuuid: String?, service: String?, syncCategories: Boolean) {
        val intent = Intent("flipboard.app.broadcast.SYNC_USER_UPDATE").putExtra("uid", user.userId).putExtra("tuuid", tuuid)
                .putExtra("logged_in_to_service", service).putExtra("sync_categories", syncCategories)
        FlipboardManager.instance.appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER")
    }

    /**
     * Opens the web page at url.
     */
    @JvmStatic
    fun openLink(activity: Activity, url: String) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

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
