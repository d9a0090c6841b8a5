package flipboard.util

import android.os.SystemClock

/**
 * Tells its listener when a view starts being seen and, when it stops, for how long it was.
 */
class ViewabilityTracker(private val listener: ViewabilityListener) {
    private var sessionStart = -1L

    fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible && sessionStart < 0) {
            sessionStart = SystemClock.elapsedRealtime()
            listener.onSessionBegun()
        } else if (!isVisible && sessionStart >= 0) {
            val duration = SystemClock.elapsedRealtime() - sessionStart
            sessionStart = -1L
            listener.onSessionEnded(duration)
        }
    }

    interface ViewabilityListener {
        fun onSessionBegun()
        fun onSessionEnded(sessionDuration: Long)
    }
}
