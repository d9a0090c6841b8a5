/*
 * A reply button row that holds the feed item, its reply count and whether the thread is expanded.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem

class ReplyToThreadButtonItem(val feedItem: FeedItem, val replyCount: Int, val expanded: Boolean) : CommentItem(ViewType.REPLY_TO_THREAD_BUTTON)
