/*
 * Builds a vertical layout from the package_link_item layout, with a package card and an item
 * action bar. bind shows the item on a black background with the action bar inverted. Insets are
 * applied as top padding, by setTopInset or by setIsFullBleed, whichever runs last.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import flipboard.app.R
import flipboard.gui.section.ItemActionBar
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColorCompat

class PackageLinkItemView(context: Context) : LinearLayout(context), ItemComponent {

    private val packageCard: PackageCardView
    private val actionBar: ItemActionBar
    private lateinit var item: FeedItem

    /**
     * A null section or item returns early and leaves the view unbound.
     */
    override fun bind(section: Section?, item: FeedItem?) {
        if (section == null) return
        if (item == null) return
        this.item = item
        setBackgroundColor(context.getColorCompat(R.color.black))
        packageCard.setItem(item)
        actionBar.bind(section, item)
        actionBar.setInverted(true)
    }

    override fun getItem(): FeedItem = item

    /**
     * Runs at construction, before any bind, so packageCard and actionBar are set from the
     * inflated layout.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.package_link_item, this)
        orientation = LinearLayout.VERTICAL
        packageCard = findViewById(R.id.package_link_item_package_card)
        actionBar = findViewById(R.id.package_link_item_action_bar)
    }

    override fun getView() = this

    override fun isSwipeable(): Boolean {
        return true
    }

    /**
     * Only action id 0 is forwarded to the action bar; other ids are ignored.
     */
    override fun setActionClickListener(actionId: Int, onClickListener: OnClickListener?) {
        when (actionId) {
            0 -> actionBar.getActionView(actionId)?.setOnClickListener(onClickListener)
        }
    }

    /**
     * Returns true to report that the inset was applied as top padding.
     */
    override fun setTopInset(inset: Int): Boolean {
        setPadding(paddingLeft, inset, paddingRight, paddingBottom)
        return true
    }

    /**
     * Full bleed reserves the action bar height only when the action bar is shown; otherwise top
     * padding becomes 0. Either way it overwrites any inset from setTopInset.
     */
    fun setIsFullBleed(fullBleed: Boolean) {
        val topInset = if (fullBleed) {
            if (FlipboardManager.instance.shouldShowActionBar()) resources.getDimensionPixelSize(R.dimen.action_bar_height) else 0
        } else {
            0
        }
        setPadding(paddingLeft, topInset, paddingRight, paddingBottom)
    }
}
