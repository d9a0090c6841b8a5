/*
 * Builds a two-column vertical RecyclerView grid with one MagazineTileView for each GroupItem in
 * items. The adapter reads items on every count and bind, so assigning a new list does not by
 * itself refresh the grid. Each bind fills the tile's image, title and icons, and stores the
 * GroupItem on the view holder. The holder's click listeners read that stored item: tapping the
 * tile opens the magazine, and tapping the options icon opens an overflow menu built by
 * SectionMenus.showSectionMenu.
 */
package flipboard.gui.section.component

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.MagazineTileView
import flipboard.gui.OverflowMenu
import flipboard.gui.SpacingItemDecoration
import flipboard.gui.ViewBinder
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ArticleIntents
import flipboard.util.ImageManager

/** Shows a grid of magazine tiles in a [RecyclerView]. */
class MagazineGridView(private val activity: FlipboardActivity) {
    val recyclerView = RecyclerView(activity)
    val adapter: MagazineAdapter

    var items: List<GroupItem> = listOf()

    init {
        val manager = GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = manager
        recyclerView.addItemDecoration(SpacingItemDecoration(recyclerView.context, 2))

        adapter = MagazineAdapter()
        recyclerView.adapter = adapter
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    /**
     * Every row uses the same view type, so each created holder is a MagazineViewHolder and the
     * cast in onBindViewHolder holds.
     */
    inner class MagazineAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return MagazineViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as MagazineViewHolder

            val item = items[position]
            // Stored so the click listeners set up once in the holder's init act on whichever item
            // the recycled holder currently shows.
            viewHolder.groupItem = item

            // Placeholder colors cycle by position: with four ids, position 5 uses index 5 % 4 =
            // 1, so neighbouring tiles get different colors.
            val placeholderId = SectionMenus.placeholderIds[position % SectionMenus.placeholderIds.size]

            val tileView = viewHolder.tileView
            val magazine = item.magazine
            // Called before each load because holders are recycled and reused for other positions.
            tileView.backgroundImageView.reset()
            ImageManager.createBuilder(tileView.context)
                    .placeholder(placeholderId)
                    .load(magazine.image)
                    .into(tileView.backgroundImageView)
            // Icon visibility and subtitle are set again on every bind, so a recycled tile keeps
            // none of these values from an earlier use.
            tileView.privateIconView.visibility = View.GONE
            tileView.typeIconView.visibility = View.GONE
            tileView.subtitleTextView.text = ""
            tileView.titleTextView.text = magazine.title
            tileView.optionsIconView.visibility = View.VISIBLE
        }

        override fun getItemCount(): Int {
            return items.size
        }
    }

    private inner class MagazineViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(MagazineTileView(parent.context)) {

        val tileView: MagazineTileView = itemView as MagazineTileView
        private val actionMenu: View by ViewBinder.bindView(this, R.id.magazine_tile_options)

        /**
         * Set only in onBindViewHolder, so a click before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var groupItem: GroupItem

        init {
            tileView.setOnClickListener {
                ArticleIntents.openMagazine(activity, groupItem.magazine, "profile")
            }

            actionMenu.setOnClickListener {
                val magazine = groupItem.magazine
                val popup = OverflowMenu(activity, actionMenu)
                // The magazine's remote id, title, service, feed type and image URL are passed so
                // a Section exists for the menu even if the user has none yet.
                val section = FlipboardManager.instance.user.getOrCreateSection(magazine.remoteid, magazine.title,
                        magazine.service, magazine.feedType, magazine.imageURL)
                // With showDelete = false the menu offers only the add-to-home or remove-from-home
                // entry.
                SectionMenus.showSectionMenu(popup, activity, section, UsageEvent.MethodEventData.overflow_menu, "profile", showDelete = false)
                popup.menu.show()
            }
        }
    }
}
