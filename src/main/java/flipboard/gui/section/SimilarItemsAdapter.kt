/*
 * Adapts a fixed list of feed items to a RecyclerView, one inflated title view per row, binding
 * only each item's title.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The row of items like a roundup's, each shown by its title.
 */
class SimilarItemsAdapter(private val context: Context, private val section: Section, private val items: List<FeedItem>) :
        RecyclerView.Adapter<SimilarItemsAdapter.ItemHolder>() {
    /**
     * The holder keeps the root view as the title, so the layout's root must be a TextView or the
     * cast in onCreateViewHolder fails.
     */
    class ItemHolder(val titleView: TextView) : RecyclerView.ViewHolder(titleView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemHolder(LayoutInflater.from(context).inflate(R.layout.similar_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.titleView.text = items[position].title
    }

    override fun getItemCount() = items.size
}
