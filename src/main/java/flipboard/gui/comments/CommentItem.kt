package flipboard.gui.comments

/**
 * The kinds of row the comments list shows; each row item names its kind.
 */
enum class ViewType { LOCAL_COMMENTARY_HEADER, RELATED_MAGAZINES, QUOTE, HIDDEN_COMMENT_OVERFLOW, THREAD_OVERFLOW, REPLY_TO_THREAD_BUTTON }

/**
 * One row of the comments list.
 */
open class CommentItem(val viewType: ViewType)
