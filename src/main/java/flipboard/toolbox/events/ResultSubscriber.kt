package flipboard.toolbox.events

import flipboard.util.Log

/**
 * A subscriber for a result nobody waits on: what it is told is dropped, save a failure, which is
 * logged. Subclasses override what they need.
 */
open class ResultSubscriber<T> : SubscriberAdapter<T>() {
    override fun onError(e: Throwable) {
        Log.mainLog.warn("result failed: %s", e)
    }
}
