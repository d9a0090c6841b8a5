/*
 * Counts started activities to tell whether the app is in the foreground. A Started event is
 * published on each start, and a Stopped event when the count drops to zero; observers receive
 * both through observeEvents. A stop can be reported at once with onStopped, or 300 ms later
 * through scheduleStopCheck, whose DecrementTask dispatches Stopped with a null activity.
 */
package flipboard.toolbox

import android.app.Activity
import flipboard.toolbox.events.EventBus

object ForegroundTracker {
    private var activityCount: Int = 0
    private val events = EventBus<ForegroundEvent>()

    fun setActivityCount(activityCount: Int) {
        this.activityCount = activityCount
    }

    fun getActivityCount(): Int {
        return activityCount
    }

    fun dispatchStopped() {
        dispatch(null)
    }

    @JvmStatic
    fun scheduleStopCheck() {
        ActivityUtils.postDelayed(300, DecrementTask)
    }

    @JvmStatic
    @Synchronized
    fun onStarted(activity: Activity?) {
        activityCount++
        events.publish(ForegroundEvent.Started(activity))
    }

    @Synchronized
    fun onStopped(activity: Activity): Boolean {
        // Returns true only for the stop that brings the count to zero.
        if (--activityCount == 0) {
            dispatch(activity)
            return true
        }
        return false
    }

    private fun dispatch(activity: Activity?) {
        events.publish(ForegroundEvent.Stopped(activity))
    }

    @JvmStatic
    fun isAnyActivityStarted(): Boolean {
        return activityCount != 0
    }

    @JvmStatic
    fun observeEvents(): rx.Observable<ForegroundEvent> {
        return events.observe()
    }

    sealed class ForegroundEvent(val activity: Activity?) {
        class Started(activity: Activity?) : ForegroundEvent(activity)
        class Stopped(activity: Activity?) : ForegroundEvent(activity)
    }
}
