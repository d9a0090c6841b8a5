/*
 * Binds a list of section items to a RecyclerView: the constructor copies the items, sets a linear
 * layout manager in the asked direction and order, and attaches the adapter. The adapter reads
 * items and loading directly, so a change to either shows once the adapter is notified. Item rows
 * are text, and title rows are bold.
 */
package flipboard.gui.section.component

import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLBusyView

/**
 * Section items (titles, magazines, TOC sections) as rows of a RecyclerView, with a spinner row at
 * the end while loading. A tap on a row goes to onItemClickListener.
 */
class SectionItemListComponent(recyclerView: RecyclerView, horizontal: Boolean, reverseLayout: Boolean, items: List<SectionItem>?) {
    interface OnItemClickListener {
        fun onItemClick(item: SectionItem)
    }

    @JvmField
    var onItemClickListener: OnItemClickListener? = null

    @JvmField
    var loading = true

    @JvmField
    val items: MutableList<SectionItem> = items.orEmpty().toMutableList()

    @JvmField
    val adapter: RecyclerView.Adapter<RecyclerView.ViewHolder> = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // While loading, one spinner row follows the items: three items give four rows.
        override fun getItemCount() = this@SectionItemListComponent.items.size + if (loading) 1 else 0

        // Positions past the items, that is the spinner row, get view type 1.
        override fun getItemViewType(position: Int) = if (position < this@SectionItemListComponent.items.size) 0 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = if (viewType == 1) FLBusyView(parent.context) else TextView(parent.context)
            val space = parent.resources.getDimensionPixelSize(R.dimen.item_space)
            // Both kinds of row get the same padding on every side.
            row.setPadding(space, space, space, space)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Binding stops at any row that isn't a TextView, before items is indexed.
            val row = holder.itemView as? TextView ?: return
            val item = this@SectionItemListComponent.items[position]
            row.text = when (item) {
                is SectionItem.TitleItem -> item.title
                is SectionItem.MagazineItem -> item.magazine.title
                is SectionItem.TocItem -> item.boardInfo.title
            }
            row.setTypeface(null, if (item is SectionItem.TitleItem) Typeface.BOLD else Typeface.NORMAL)
            // The listener is read at tap time, so it may be set after the rows are bound.
            row.setOnClickListener { onItemClickListener?.onItemClick(item) }
        }
    }

    init {
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context,
                if (horizontal) LinearLayoutManager.HORIZONTAL else LinearLayoutManager.VERTICAL, reverseLayout)
        recyclerView.adapter = adapter
    }
}
