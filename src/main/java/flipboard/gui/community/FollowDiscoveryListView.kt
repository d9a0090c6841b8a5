/*
 * A header followed by up to five suggestion rows of sections to follow. onFinishInflate builds
 * the five rows once, hidden. bind fills them in order from the section's follow-discovery
 * entries, leaving out any the user already follows. Following an entry swaps its row for the next
 * unused entry. onMeasure then hides rows that don't fit below the header, and onLayout stacks
 * whatever remains from the top. select logs a display once per feed item through the usage
 * tracker and stamps the section's last-shown time.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.MarginAwareFrameLayout
import flipboard.gui.ViewBinder
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.ItemComponent
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.view.Selectable
import flipboard.usage.UsageEvents

class FollowDiscoveryListView : MarginAwareFrameLayout, ItemComponent, Selectable {

    private val headerContainer: View by bindView(R.id.follow_discovery_list_header)
    private val headerTextView: TextView by bindView(R.id.actionbar_franchise_title)

    /**
     * Always exactly five rows, created in onFinishInflate. bind, measure and layout walk them in
     * this order.
     */
    private val itemViews = mutableListOf<FollowDiscoveryItemView>()
    private val childViewMargin by ViewBinder.bindDimen(this, R.dimen.comments_view_margin_half)
    private val space: Int by ViewBinder.bindDimen(this, R.dimen.item_space)

    private var item: FeedItem? = null
    private var section: Section? = null
    /**
     * Number of rows filled by the last bind, later reported by select as the displayed count.
     */
    private var position: Int = 0

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<View>(R.id.actionbar_franchise_more_text)
                .visibility = View.GONE

        headerTextView.text = context.getString(R.string.follow_discovery_title).toUpperCase()
        headerTextView.visibility = View.VISIBLE

        // The range is inclusive, so five rows are created. Only the first gets the extra
        // item_space on top.
        for (i in 1..5) {
            val itemView = FollowDiscoveryItemView(context)
            itemViews += itemView
            addView(itemView)

            val topMargin = if (i == 1) {
                // Add an extra space before the first item
                childViewMargin + space
            } else {
                childViewMargin
            }

            (itemView.layoutParams as ViewGroup.MarginLayoutParams).let { params ->
                params.setMargins(params.leftMargin, topMargin, params.rightMargin, childViewMargin)
                itemView.layoutParams = params
            }

            // Invisible by default (we make them visible in setItem if we have enough data, but
            // layout may decide to make them invisible if they don't fit)
            itemView.visibility = View.GONE
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section
        // Reset so the count covers only rows filled by this bind.
        position = 0

        // Skip the entries whose section is already followed
        val sectionItems = mutableListOf<Section.FollowDiscoveryItem>()
        section.followDiscoveryItems.forEach { si ->
            val userSection = FlipboardManager.instance.user.findSectionByRemoteId(si.link.remoteid)
            if (userSection != null && userSection.isFollowing()) {
                // Acts as "continue": an entry whose remote id maps to a followed user section is
                // dropped.
                return@forEach
            }

            sectionItems.add(si)
        }

        // One iterator serves both the initial fill and every row's follow callback. For example,
        // with seven entries the rows take entries 1 to 5, and the first two follows receive 6 and
        // 7. Later follows get null and leave their rows unchanged.
        val iter = sectionItems.iterator()
        fun nextItem(): Section.FollowDiscoveryItem? {
            return if (iter.hasNext()) {
                iter.next()
            } else {
                null
            }
        }

        for (itemView in itemViews) {
            val si = nextItem()
            if (si != null) {
                itemView.visibility = View.VISIBLE
                itemView.setItem(si)
                itemView.setOnFollow { itemView ->
                    UsageEvents.logPageboxDisplay(section.info.remoteid, "pageboxList", "recommended_profiles", 1)

                    // Fades the row out over 300 ms and swaps in the new entry when the fade ends.
                    // It then fades back in after a 500 ms delay. The follow is logged even when
                    // no entry is left to swap in.
                    nextItem()?.let { newItem ->
                        itemView.animate()
                                .alpha(0F)
                                .setDuration(300)
                                .setInterpolator(AccelerateDecelerateInterpolator())
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        itemView.setItem(newItem)
                                        itemView.animate()
                                                .alpha(1F)
                                                .setDuration(300)
                                                .setInterpolator(AccelerateDecelerateInterpolator())
                                                .setListener(null)
                                                .setStartDelay(500)
                                                .start()
                                    }
                                })
                                .start()
                    }
                }
                // Counts only rows that received an entry, so the value ranges from 0 to 5.
                position++
            } else {
                // Rows beyond the available entries are hidden. A row that measure hid can only
                // come back through a later bind.
                itemView.visibility = View.GONE
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val selfWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val selfHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        // The specs' sizes are used whatever their mode, and the view always claims exactly that
        // size.
        var heightRemaining = selfHeight - paddingTop - paddingBottom

        measureView(headerContainer, widthMeasureSpec, heightMeasureSpec)

        heightRemaining -= MarginAwareFrameLayout.LayoutHelper.heightWithMargins(headerContainer)

        // Turn off any views that don't fit
        itemViews.forEach { v ->
            measureChildWithMargins(v, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val childSize = MarginAwareFrameLayout.LayoutHelper.heightWithMargins(v)

            // Rows are checked in order and keep VISIBLE only while they fit. For example, a 600
            // px height with no padding and a 100 px header leaves 500. Rows of 120 px each: four
            // fit (480), and the fifth is set GONE with 20 left. Hiding is permanent until the
            // next bind.
            if (v.visibility == View.VISIBLE && heightRemaining >= childSize) {
                heightRemaining -= childSize
            } else {
                v.visibility = View.GONE
            }
        }

        setMeasuredDimension(selfWidth, selfHeight)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Each child's top is the running pos, advanced by what layoutChildFromTop returns.
        // Children stack under the header, centred horizontally between the paddings.
        var pos = paddingTop

        val left = this.paddingLeft
        val right = r - l - this.paddingRight

        pos += layoutChildFromTop(headerContainer, pos, left, right, Gravity.CENTER)
        itemViews.forEach { v ->
            pos += layoutChildFromTop(v, pos, left, right, Gravity.CENTER)
        }
    }

    override fun getItem(): FeedItem? {
        return item
    }

    /**
     * Ignores the listener; nothing here stores it.
     */
    override fun setActionClickListener(position: Int, onClickListener: OnClickListener?) {
    }

    fun isItemEnabled(position: Int): Boolean {
        return false
    }

    override fun getView(): View {
        return this
    }

    override fun select(shouldShow: Boolean): Boolean {
        val item = item
        if (shouldShow && item != null) {
            sectionViewUsageTracker?.let { tracker ->
                // Log each item only the first time it is shown
                if (!tracker.usage.shownItems.contains(item)) {
                    tracker.usage.shownItems.add(item)
                    UsageEvents.logPageboxDisplay(section?.let { it.info.remoteid }, "pageboxList", "recommended_profiles", position)
                }
            }
        }
        if (shouldShow) {
            // Updated on every show, even with no tracker or item, and written straight into the
            // section's info.
            section?.let { it.info.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis() }
        }
        return shouldShow
    }

    fun isExpanded(): Boolean {
        return false
    }

    override fun setTopInset(inset: Int): Boolean = false

    override fun isSwipeable(): Boolean = false

}
