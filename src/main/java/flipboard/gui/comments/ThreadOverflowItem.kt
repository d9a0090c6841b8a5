/*
 * A THREAD_OVERFLOW comment-list row that holds only a count of overflowing entries.
 */
package flipboard.gui.comments

class ThreadOverflowItem(val overflowCount: Int) : CommentItem(ViewType.THREAD_OVERFLOW)
