/*
 * Turns ForegroundTracker start and stop events into breadcrumbs and FlipboardManager lifecycle
 * calls, keyed by the page name of the activity involved. A stop also cleans up TelescopeLayout
 * for the manager's context.
 */
package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.ForegroundTracker
import rx.functions.Action1

/**
 * Tracks when the app goes to the background and the foreground.
 */
class ActivityEventHandler(private val manager: FlipboardManager) : Action1<Any> {
    override fun call(o: Any) {
        val foregroundEvent = o  as ForegroundTracker.ForegroundEvent
        // With no activity, the page key falls back to "chrome_custom_tab".
        val activity = foregroundEvent.activity as FlipboardActivity?
        val activityPageKey = activity?.pageName ?: "chrome_custom_tab"
        if (foregroundEvent is ForegroundTracker.ForegroundEvent.Stopped) {
            manager.breadcrumbTracker.breadcrumbs.add("bg")
            FlipboardManager.onStopped(manager, activityPageKey)
            com.mattprecious.telescope.TelescopeLayout.cleanUp(manager.context)
        } else if (foregroundEvent is ForegroundTracker.ForegroundEvent.Started) {
            val navFrom = manager.navFrom
            // For example, a navFrom of "widget" gives the breadcrumb "fg_widget", and no navFrom
            // gives plain "fg".
            val breadCrumb = if (navFrom == null) "fg" else "fg_" + navFrom
            manager.breadcrumbTracker.breadcrumbs.add(breadCrumb)
            FlipboardManager.onStarted(manager, activityPageKey)
        }
    }
}
