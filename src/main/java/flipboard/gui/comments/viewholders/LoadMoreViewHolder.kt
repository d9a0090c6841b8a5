/*
 * A RecyclerView holder for a "load more" comment row, with a count label and a progress bar. A
 * tap anywhere on the row passes the holder itself to the optional listener. The listener can then
 * read the mutable item and update the row's views.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.ViewBinder
import flipboard.model.CommentaryResult

class LoadMoreViewHolder constructor(private val listener: LoadMoreViewHolder.LoadMoreListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    val remainderDisplay: TextView by ViewBinder.bindView(this, R.id.global_commentary_comment_overflow_count)
    val progressBar: ProgressBar by ViewBinder.bindView(this, R.id.global_commentary_show_more_progress_bar)

    /**
     * Null until the binding code assigns it; listeners should expect null.
     */
    var item: CommentaryResult.Item? = null

    init {
        itemView.setOnClickListener { listener?.onLoadMore(this) }
    }

    interface LoadMoreListener {
        fun onLoadMore(viewHolder: LoadMoreViewHolder)
    }
}
