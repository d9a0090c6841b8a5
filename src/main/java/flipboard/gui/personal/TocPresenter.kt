package flipboard.gui.personal

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.onboarding.OnboardingUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.observeOnMainThread
import flipboard.util.ImageManager
import flipboard.util.bindTo

/**
 * The user's sections as a grid of tiles; a tile opens its section. The tiles follow each sync of
 * the user and each change of user.
 *
 * @param showHeader whether a heading sits above the tiles
 * @param showTitles whether a tile shows its section's title
 * @param showImages whether a tile shows its section's image
 * @param allTilesColumns the columns of the grid
 * @param allTilesRows the most rows the grid holds; sections beyond them are left out
 */
class TocPresenter(private val activity: Activity, showHeader: Boolean, private val showTitles: Boolean, private val showImages: Boolean,
                   allTilesColumns: Int, allTilesRows: Int) {
    val view: View = LayoutInflater.from(activity).inflate(R.layout.toc_tiles, null)
    private val maxTiles = allTilesColumns * allTilesRows
    private val adapter = TilesAdapter()

    init {
        view.findViewById<View>(R.id.toc_tiles_header).visibility = if (showHeader) View.VISIBLE else View.GONE
        val grid = view.findViewById<GridView>(R.id.toc_tiles_grid)
        grid.numColumns = allTilesColumns
        grid.emptyView = view.findViewById(R.id.toc_tiles_empty)
        grid.adapter = adapter
        grid.setOnItemClickListener { _, _, position, _ -> SectionLauncher.forSection(adapter.getItem(position)).launch(activity, "toc") }
        bind()
        FlipboardManager.instance.user.events.observe(User.Message.SYNC_SUCCEEDED).observeOnMainThread().doOnNext { bind() }.bindTo(view).subscribe()
        OnboardingUtil.userChanges.events().observeOnMainThread().doOnNext { bind() }.bindTo(view).subscribe()
    }

    /**
     * Syncs the user's sections from the server; the tiles follow when it ends.
     */
    fun refresh() {
        FlipboardManager.instance.user.refresh()
    }

    private fun bind() {
        adapter.sections = FlipboardManager.instance.user.sections.take(maxTiles)
        adapter.notifyDataSetChanged()
    }

    private inner class TilesAdapter : BaseAdapter() {
        var sections: List<Section> = emptyList()

        override fun getCount() = sections.size

        override fun getItem(position: Int) = sections[position]

        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val tile = convertView ?: LayoutInflater.from(activity).inflate(R.layout.toc_tile, parent, false)
            val section = sections[position]
            val title = tile.findViewById<TextView>(R.id.toc_tile_title)
            title.text = section.feedTitle
            title.visibility = if (showTitles) View.VISIBLE else View.GONE
            val image = tile.findViewById<ImageView>(R.id.toc_tile_image)
            image.setImageDrawable(null)
            if (showImages && section.info.imageUrl != null) {
                ImageManager.createBuilder(activity).load(section.info.imageUrl).into(image)
            }
            return tile
        }
    }
}
