/*
 * Turns a tab's SearchListItem list into RecyclerView rows in two steps: the item's typeId picks
 * which view is built, and the item's class picks how it is filled and what a tap does. Assigning
 * items swaps the whole list and redraws it. Row taps read holder.adapterPosition at tap time, so
 * a row that has moved reports where it is now. A SearchFooterItem row fills nothing; binding it
 * calls reachEndOfList, so that runs each time the footer is bound.
 */
package flipboard.gui.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.model.SearchResultItem
import flipboard.toolbox.setTextOrHide

/**
 * The rows of one search tab, a holder per SearchListItem typeId. Taps go to the lambdas:
 * results to onItemClickedInTab with their position, "more" rows to the see-more ones; the
 * footer, shown at the end of the list, calls reachEndOfList.
 */
class SearchResultAdapter(private val seeMoreSearch: (String, String, Int) -> Unit,
                          private val seeMoreNavigate: (String) -> Unit,
                          private val seeMoreSocial: (String, Int) -> Unit,
                          private val onItemClickedInTab: (Int, SearchResultItem) -> Unit,
                          private val onSocialMoreItemClicked: (String) -> Unit,
                          private val reachEndOfList: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<SearchListItem> = emptyList()
        set(value) {
            field = value
            // Every assignment redraws all rows; the old and new lists are not compared.
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int) = items[position].typeId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = when (viewType) {
            // Type ids 1, 2 and 9 share the plain row. Its badge and action are hidden once here,
            // because a holder is only reused for rows of the same type.
            1, 2, 9 -> inflater.inflate(R.layout.list_item, parent, false).apply {
                findViewById<View>(R.id.list_item_icon_badge).visibility = View.GONE
                findViewById<View>(R.id.list_item_action).visibility = View.GONE
            }
            3, 4, 5 -> inflater.inflate(R.layout.list_header, parent, false)
            // Type 6 is a thin light gray divider, item_space_mini tall.
            6 -> View(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.item_space_mini))
                setBackgroundResource(R.color.lightgray)
            }
            10 -> ProgressBar(parent.context)
            else -> View(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.item_space))
            }
        }
        // The holder keeps no view references, so each bind looks its views up by id.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val item = items[position]
        // The dispatch is by class, not by typeId, and an item of an unlisted class binds nothing.
        // For example, a CategoryHeaderItem, type id 4, gets a list_header with no action label
        // and no tap.
        when (item) {
            is StoryResultItem -> bindRow(view, item.searchResultItem.title, item.searchResultItem.description) { onItemClickedInTab(holder.adapterPosition, item.searchResultItem) }
            is TopicResultItem -> bindRow(view, item.searchResultItem.title, item.searchResultItem.description) { onItemClickedInTab(holder.adapterPosition, item.searchResultItem) }
            is SectionPostItem -> bindRow(view, item.postItem.title, item.postItem.authorDisplayName) { onSocialMoreItemClicked(item.postItem.sourceUrl) }
            is CategoryHeaderItem -> bindHeader(view, item.title, null, null)
            is SocialHeaderItem -> bindHeader(view, item.title, if (item.showAll) view.context.getString(R.string.search_see_all) else null) { seeMoreSocial(item.title, holder.adapterPosition) }
            is MoreResultsItem -> bindHeader(view, item.title, item.moreLabel) {
                // showMore picks seeMoreSearch, which gets the category, moreResult and the row
                // position, over seeMoreNavigate, which gets moreResult alone.
                if (item.showMore) seeMoreSearch(item.category, item.moreResult, holder.adapterPosition) else seeMoreNavigate(item.moreResult)
            }
            is SearchFooterItem -> reachEndOfList()
        }
    }

    private fun bindRow(view: View, title: String, description: String?, onClick: () -> Unit) {
        view.findViewById<TextView>(R.id.list_item_title).text = title
        view.findViewById<TextView>(R.id.list_item_description).setTextOrHide(description)
        view.setOnClickListener { onClick() }
    }

    private fun bindHeader(view: View, title: String, actionLabel: String?, onClick: (() -> Unit)?) {
        view.findViewById<TextView>(R.id.list_header_title).text = title
        view.findViewById<TextView>(R.id.list_header_action).setTextOrHide(actionLabel)
        // A null listener clears the tap left over from the row's previous use when this header
        // has none.
        view.setOnClickListener(if (onClick != null) View.OnClickListener { onClick() } else null)
    }
}
