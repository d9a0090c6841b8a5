/*
 * Re-requests commentary for the callback's items and user, passing the same callback so that its
 * failure count carries over.
 */
package flipboard.service

class RetryRunnable(private val callback: CommentaryCallback) : Runnable {
    override fun run() {
        callback.manager.flap.fetchCommentary(callback.manager.user, callback.items, callback)
    }
}
