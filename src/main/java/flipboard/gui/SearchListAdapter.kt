/*
 * Backs a dropdown with a mutable list that its owner fills directly and then notifies. Rows are
 * plain TextViews, and a recycled view is reused only when it is a TextView.
 */
package flipboard.gui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import flipboard.core.R
import flipboard.model.SearchResultItem

/**
 * The people offered in a mention field's dropdown. The field fills items from its own search, so
 * filtering keeps them as they are.
 */
class SearchListAdapter(private val context: Context) : BaseAdapter(), Filterable {
    val items: MutableList<SearchResultItem> = ArrayList()

    override fun getCount() = items.size

    override fun getItem(position: Int): SearchResultItem = items[position]

    /**
     * The position serves as the id, so ids do not stay with items when the list changes.
     */
    override fun getItemId(position: Int) = position.toLong()

    /**
     * The loading placeholder row shows but cannot be picked.
     */
    override fun isEnabled(position: Int) = items[position].feedType != SearchResultItem.FEED_TYPE_LOADING

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = items[position]
        return ((convertView as? TextView) ?: TextView(context)).apply {
            // Title and description are joined by two spaces, skipping nulls; when both are null
            // the text is empty.
            text = if (item.feedType == SearchResultItem.FEED_TYPE_LOADING) context.getString(R.string.loading)
                else listOfNotNull(item.title, item.description).joinToString("  ")
        }
    }

    override fun getFilter(): Filter = object : Filter() {
        // Filtering leaves items untouched and reports only their count.
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply { count = items.size }

        // Publishing just redraws the list with whatever items hold now.
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) = notifyDataSetChanged()
    }
}
