/*
 * Receives commentary results for a batch of feed items, matches each result to its item by id,
 * and hands it to the item with setNewCommentary. Where both old and new commentary exist, twitter
 * comments already on the item are kept unless a new comment has the same non-empty text. After a
 * failed request it retries at most twice, each time through RetryRunnable after two seconds, and
 * only while the network is usable.
 */
package flipboard.service

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.Format
import flipboard.toolbox.MapUtils
import flipboard.util.Log

class CommentaryCallback internal constructor(
        internal val manager: FlipboardManager,
        private val itemsById: HashMap<String, FeedItem>,
        internal val items: ArrayList<FeedItem>) : Flap.ResponseCallback {

    private val delegate: Flap.ResponseCallback? = null
    /**
     * Counts failures across retries; RetryRunnable reuses this same callback instance, so the
     * count persists between attempts.
     */
    private var failureCount: Int = 0

    override fun onSuccess(response: Any?) {
        val dataResponse = response as CommentaryResult?
        if (dataResponse != null && dataResponse.items != null) {
            for (result in dataResponse.items) {
                val item = itemsById[result.id]
                // Results whose id is not in the requested map are logged and skipped.
                if (item == null) {
                    manager.logger.warn("Null item for %s", result.id)
                    continue
                }
                if (item.commentary.commentary != null && result.commentary != null) {
                    val oldComments = item.commentary.commentary
                    val newComments = result.commentary
                    val commentaries = ArrayList<Commentary>()
                    commentaries.addAll(newComments)

                    // keep any tweets that were already fetched
                    for (oldComment in oldComments) {
                        // For example, an old tweet with text "hi" is dropped when any new comment
                        // has text "hi"; otherwise it is appended and the result's commentCount
                        // goes up by one.
                        if ("twitter" == oldComment.service) {
                            var alreadyThere = false
                            for (newComment in newComments) {
                                if (!MapUtils.isNullOrEmpty(oldComment.text) && !MapUtils.isNullOrEmpty(newComment.text) && oldComment.text == newComment.text) {
                                    alreadyThere = true
                                    break
                                }
                            }
                            if (!alreadyThere) {
                                commentaries.add(oldComment)
                                result.commentCount++
                            }
                        }
                    }
                    result.commentary = commentaries
                }
                item.setNewCommentary(result)
            }
        }

        delegate?.onSuccess(dataResponse)
    }

    override fun onFailure(errorMessage: String) {
        Log.mainLog.warn("Failed to get commentary: %s", errorMessage)
        failureCount++
        if (failureCount <= 2 && manager.networkMonitor.isNetworkUsable) {
            Log.mainLog.info("    retrying...")
            // On network failure, try again in 2 seconds
            FlipboardManager.postDelayed(2000, RetryRunnable(this))
        }
        delegate?.onFailure(Format.format("%s;retrying:%s", errorMessage, failureCount <= 2))
    }

}
