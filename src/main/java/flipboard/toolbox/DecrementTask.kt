/*
 * Lowers ForegroundTracker's activity count, dispatching a stopped event when it reaches zero.
 */
package flipboard.toolbox

object DecrementTask : Runnable {
    override fun run() {
        ForegroundTracker.setActivityCount(ForegroundTracker.getActivityCount() - 1);
        if (ForegroundTracker.getActivityCount() == 0) {
            ForegroundTracker.dispatchStopped();
        }
    }
}
