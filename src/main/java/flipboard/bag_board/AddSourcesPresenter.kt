package flipboard.bag_board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.ContentItem
import flipboard.gui.section.HeaderItem
import flipboard.gui.section.IconItem
import flipboard.gui.section.ListItem
import flipboard.gui.section.SectionAdapter
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * A page for picking a source to add to a board: a search row, which runs onSearch, then the
 * sections the user follows. Those isAdded says the board has carry a check and can't be picked;
 * tapping another hands it to onSelected.
 */
class AddSourcesPresenter(
        activity: FlipboardActivity,
        onSelected: (List<Section>) -> Unit,
        isAdded: Section.() -> Boolean,
        onSearch: () -> Unit
) {
    private val adapter = SectionAdapter()
    val view: View = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = this@AddSourcesPresenter.adapter
    }

    init {
        val imageSize = activity.resources.getDimensionPixelSize(R.dimen.list_item_icon_size)
        val items = ArrayList<ListItem>()
        items.add(IconItem(R.drawable.ic_search, activity.getString(R.string.add_sources_search_title),
                activity.getString(R.string.add_sources_search_description), onSearch))
        val sources = FlipboardManager.instance.user.sections.filter { !it.isBoard }
        if (sources.isNotEmpty()) {
            items.add(HeaderItem(activity.getString(R.string.add_sources_following_header)))
            items.addAll(sources.map { source ->
                val added = source.isAdded()
                ContentItem(
                        title = source.title,
                        description = source.link.description,
                        image = source.link.image,
                        imageSize = imageSize,
                        circular = source.isProfile,
                        openItem = { if (!added) onSelected(listOf(source)) },
                        iconResId = if (added) R.drawable.ic_check else 0
                )
            })
        }
        adapter.items = items
    }
}
