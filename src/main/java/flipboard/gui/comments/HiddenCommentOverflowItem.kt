/*
 * A comment-list row of the HIDDEN_COMMENT_OVERFLOW view type that holds a result item and its
 * hidden comments.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

class HiddenCommentOverflowItem(val resultItem: CommentaryResult.Item, val hiddenCommentsList: List<Commentary>) : CommentItem(ViewType.HIDDEN_COMMENT_OVERFLOW)
