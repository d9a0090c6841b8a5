package flipboard.tracking

import android.app.Activity
import android.os.Bundle
import flipboard.service.FlipboardManager

/**
 * Reports the screens the user sees to the app's analytics.
 */
object ScreenTracker {
    @JvmStatic
    fun track(activity: Activity, screen: String) {
        FlipboardManager.instance.getAnalytics().logEvent("screen_view", Bundle().apply {
            putString("screen_name", screen)
            putString("screen_class", activity.javaClass.simpleName)
        })
    }
}
