/*
 * A QUOTE comment-list row that pairs a quoted commentary with the feed item being replied to.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

class QuoteItem internal constructor(val quote: Commentary, val replyItem: FeedItem) : CommentItem(ViewType.QUOTE) {
    /**
     * Fixed at zero for every instance and never reassigned.
     */
    val replyDepth = 0
}
