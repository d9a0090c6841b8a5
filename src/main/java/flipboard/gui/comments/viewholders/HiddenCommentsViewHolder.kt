/*
 * A RecyclerView holder for the row that offers to show hidden comments; its layout comes from the
 * companion's layoutId. The message text is fixed at construction, and overflowCountTextView stays
 * public so the code that binds the row can fill in the count. Taps reach the optional listener
 * through HiddenCommentsClickListener, which ties this holder to one HiddenCommentOverflowItem.
 * Once attached to a view, a tap hands that item to the listener.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.ViewBinder
import flipboard.gui.comments.HiddenCommentOverflowItem

class HiddenCommentsViewHolder constructor(private val listener: HiddenCommentsViewHolder.HiddenCommentsListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val displayMessageTextView: TextView by ViewBinder.bindView(this, R.id.global_commentary_remainder_display_message)
    val overflowCountTextView: TextView by ViewBinder.bindView(this, R.id.global_commentary_comment_overflow_count)

    init {
        displayMessageTextView.text = itemView.context.resources.getString(R.string.show_hidden_comments)
    }

    interface HiddenCommentsListener {
        fun onShowHiddenComments(item: HiddenCommentOverflowItem)
    }

    class HiddenCommentsClickListener(private val holder: HiddenCommentsViewHolder, private val item: HiddenCommentOverflowItem) : View.OnClickListener {
        override fun onClick(view: View?) {
            // With a null listener the tap is dropped silently.
            holder.listener?.onShowHiddenComments(item)
        }
    }

    companion object {

        val layoutId: Int
            get() = R.layout.commentary_viewholder_comment_overflow
    }
}
