/*
 * Turns feed items into a flat list of package rows and shows them in a RecyclerView. appendItems
 * flattens each incoming item (a franchise into an optional header, its converted sub-items and an
 * optional section link; anything else into one row) through createPackageItem, which picks a row
 * class by the item's runtime type. Each row's viewType then chooses the view holder and layout in
 * onCreateViewHolder, and onBindViewHolder hands the row to that holder. The layout manager is
 * read only to report which rows are on screen, and the action listener is shared with the holders
 * and also called when binding nears the end of the list.
 */
package flipboard.curatedpackage

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.FranchiseItem
import flipboard.model.NglFeedConfig
import flipboard.model.PostItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.util.CrashLogger

class CuratedPackageAdapter(private val layoutManager: LinearLayoutManager, private val actionHandler: SectionFeedView.SectionActionListener, internal val feedConfig: NglFeedConfig?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows in display order; position and view type lookups index straight into this list, so
     * changes to it need matching RecyclerView notify calls to keep views consistent.
     */
    internal val items: ArrayList<PackageRow> = ArrayList()
    /**
     * Set to true after a franchise is appended and to false after a single non-franchise row is
     * appended.
     */
    internal var needsRefresh = true

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each number matches a row's viewType: 0 to 4 map to fixed holders, 5 to 7 and 8 to 10 to
        // section and post holders with small, medium and large layouts, and 11 to the small
        // status layout; any other value throws.
        return when (viewType) {
            0 -> PackageHeaderViewHolder(parent, actionHandler)
            1 -> SpacerViewHolder(parent)
            2 -> GroupHeaderViewHolder(parent)
            3 -> GroupActionsViewHolder(parent, actionHandler)
            4 -> IntroViewHolder(parent, actionHandler)
            5, 6, 7 -> {
                val layoutId = when (viewType) {
                    5 -> R.layout.package_item_section_small
                    6 -> R.layout.package_item_section_medium
                    7 -> R.layout.package_item_section_large
                    else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PackageSectionViewHolder::class.java.simpleName}!")
                }
                // attachToRoot is false because RecyclerView attaches the returned view itself;
                // the parent is passed only so layout params are resolved.
                val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                PackageSectionViewHolder(itemView, actionHandler)
            }
            8, 9, 10 -> {
                val layoutId = when (viewType) {
                    8 -> R.layout.package_item_post_small
                    9 -> R.layout.package_item_post_medium
                    10 -> R.layout.package_item_post_large
                    else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PackagePostViewHolder::class.java.simpleName}!")
                }
                val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
                PackagePostViewHolder(itemView, actionHandler)
            }
            11 -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.package_item_status_small, parent, false)
                PackageStatusViewHolder(itemView, actionHandler)
            }
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as PackageViewHolder).bind(items[position])

        // Fires when the bound position is within the last six rows: with 20 rows, binding any of
        // positions 14 to 19 calls onFollow, once per such bind.
        if (position + 5 >= items.size - 1) {
            actionHandler.onFollow()
        }
    }

    // Attempts to find the visible package items.
    fun getVisibleItems(): List<PackageRow> {
        if (itemCount == 0) {
            return emptyList()
        }
        val lastItemIndex = itemCount - 1
        // The find methods return RecyclerView.NO_POSITION (-1) when nothing is visible; clamping
        // turns that into 0 so subList never gets a negative index.
        val firstVisibleItemPos = layoutManager.findFirstVisibleItemPosition().coerceIn(0, lastItemIndex)
        val lastVisibleItemPos = layoutManager.findLastVisibleItemPosition().coerceIn(0, lastItemIndex)
        // The end index must be exclusive which means we have to set it to exactly one after
        // the last item index.
        return items.subList(firstVisibleItemPos, lastVisibleItemPos + 1)
    }

    /**
     * Adds rows for one feed item to the list passed in, which shadows the adapter's own items
     * field, and returns how many rows were added, which is 0 when nothing could be converted.
     */
    internal fun appendItems(items: MutableList<PackageRow>, item: ValidItem<FeedItem>): Int {
        var numAdded = 0
        if (item is FranchiseItem<*>) {
            // Numbers start at 1 and advance only when a sub-item yields a row, so skipped
            // sub-items leave no gap in the numbering.
            var groupNumber = 1

            if (!item.title.isNullOrBlank()) {
                items.add(FranchiseHeaderItem(item))
                numAdded++
            }

            @Suppress("UNCHECKED_CAST")
            val franchiseItems = item.items as List<ValidItem<FeedItem>>
            val showNumbers = item.numbered
            for ((index, subItem) in franchiseItems.withIndex()) {
                // Size priority: with firstItemOfGroupLarge set, the first sub-item is Large and
                // the rest Small; otherwise the sub-item's own size, then the franchise's size,
                // then Medium.
                val displaySize = if (feedConfig != null && feedConfig.firstItemOfGroupLarge) {
                    if (index == 0) ValidItem.Size.Large else ValidItem.Size.Small
                } else {
                    null
                } ?: subItem.displaySize ?: item.displaySize ?: defaultSize
                val number = if (showNumbers) groupNumber else null

                val franchiseSubItem = createPackageItem(displaySize, subItem, item, number)
                if (franchiseSubItem != null) {
                    items.add(franchiseSubItem)
                    groupNumber++
                    numAdded++
                }
            }

            item.sectionLink?.let {
                items.add(FranchiseSectionLinkItem(it))
                numAdded++
            }
            needsRefresh = true
        } else {
            val applyNumbers = feedConfig != null && feedConfig.numberFirst10Items
            // Numbering follows the list's current size: with 3 rows already present the new row
            // gets number 3 and Large size; once 11 or more rows exist, rows are unnumbered and
            // Small.
            val number = if (applyNumbers && items.size < 11) items.size else null

            val displaySize = if (applyNumbers) {
                if (items.size < 11) ValidItem.Size.Large else ValidItem.Size.Small
            } else {
                defaultSize
            }

            val packageItem = createPackageItem(
                    displaySize, item, null, number
            )
            if (packageItem != null) {
                items.add(packageItem)
                numAdded++
                needsRefresh = false
            }
        }
        return numAdded
    }

    /**
     * Create a new [PackageRow] for the given [subItem] or return null if the [subItem]
     * could not be converted into a [PackageRow].
     *
     * @param displaySize The display size to use for the item.
     * @param subItem The item in question that should be converted to a [PackageRow].
     * @param parent If the item is part of a franchise then this will define the parent item.
     * @param itemNumber The number shown for the item, or null if it is not numbered.
     *
     * @return a new instance of [PackageRow] if possible, otherwise null.
     */
    private fun createPackageItem(displaySize: ValidItem.Size,
                                  subItem: ValidItem<FeedItem>,
                                  parent: FranchiseItem<*>?,
                                  itemNumber: Int?): PackageRow? {
        // Branches are tried in order and the first matching type wins; a section cover ignores
        // both size and number, while a section link uses only the size.
        return when {
            subItem is SectionCoverItem -> {
                SectionCoverFeedItem(subItem, feedConfig != null && feedConfig.hideHeaderBrackets)
            }
            subItem is SectionLinkItem -> {
                PackageSectionItem(subItem, displaySize)
            }
            subItem is StatusItem -> {
                // The sub-item's own style wins over the parent franchise's style, and an intro
                // status row carries no number.
                val role = subItem.style ?: parent?.style
                if (role == "intro") {
                    StatusIntroItem(subItem)
                } else {
                    PackageStatusItem(subItem, itemNumber)
                }
            }
            subItem is VideoItem -> {
                VideoPackageItem(subItem, displaySize, itemNumber)
            }
            subItem is PostItem -> {
                PostPackageItem(subItem, displaySize, itemNumber)
            }
            else -> {
                // Unsupported types are reported as non-fatal and yield null, so appendItems adds
                // nothing for them.
                CrashLogger.logNonFatal(IllegalArgumentException("Couldn't create package item for item of type ${subItem.javaClass}"), null)
                null
            }
        }
    }

    companion object {
        /**
         * Fallback size used when neither the config, the sub-item nor the franchise supplies one.
         */
        private val defaultSize = ValidItem.Size.Medium
    }
}
