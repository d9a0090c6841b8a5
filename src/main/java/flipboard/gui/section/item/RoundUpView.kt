/*
 * Stacks a child item component above a horizontal row of similar items shown by a RecyclerView.
 * onMeasure and onLayout place the child first and the row below it; onLayout also records the
 * row's region so onInterceptTouchEvent lets touches there reach the row. Action click listeners
 * are forwarded to the child, which setChildView supplies. select starts or stops usage tracking
 * on the host activity.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import flipboard.app.R
import flipboard.gui.MarginAwareFrameLayout
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewState
import flipboard.gui.section.SimilarItemsAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.view.Selectable
import flipboard.util.getActivity

class RoundUpView(
    context: Context
) : MarginAwareFrameLayout(context), ItemComponent, Selectable {

    private val recyclerView by bindView<RecyclerView>(R.id.similar_items_recycler_view)
    lateinit var feedItem: FeedItem
    lateinit var section: Section
    var adapter: SimilarItemsAdapter?  = null
    var sectionViewUsageTracker: SectionViewState? = null
    /**
     * Set by setChildView; measuring, layout and action forwarding skip it until then.
     */
    private var childView: ItemComponent? = null
    /**
     * Both are written in onLayout and mark where the similar-items row begins for touch
     * interception.
     */
    private var touchLeft = 0
    private var touchBottom = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.item_round_up, this)
    }

    override fun getView() = this

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        // Each bind creates a fresh adapter; null similarItems gives an empty row.
        adapter = SimilarItemsAdapter(context, section, item.similarItems ?: listOf<FeedItem>())
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val space = resources.getDimensionPixelSize(R.dimen.item_space)
        // The decoration is added only once, because bind can repeat and spacing would add up each
        // time.
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(SpaceItemDecoration(space))
        recyclerView.adapter = adapter
    }

    override fun getItem(): FeedItem = feedItem

    override fun setActionClickListener(actionId: Int, onClickListener: View.OnClickListener) {
        childView?.setActionClickListener(actionId, onClickListener)
    }

    override fun setTopInset(inset: Int) = false

    override fun isSwipeable(): Boolean {
        return false
    }

    /**
     * The child's view joins this layout, and later action listeners go to the child.
     */
    fun setChildView(childViewHolder: ItemComponent) {
        childView = childViewHolder
        addView(childViewHolder.view)
    }

    /**
     * Spacing is applied to both sides of each item, so neighbors end up 2 * spacing apart.
     */
    class SpaceItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            outRect.right = spacing
            outRect.left = spacing
        }
    }

    /**
     * Takes the given sizes whatever the spec mode. The row is measured first, then the child gets
     * exactly the full width and the height minus the row's vertical margin.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val modeWidth = MeasureSpec.getSize(widthMeasureSpec)
        val modeHeight = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(modeWidth, modeHeight)
        measureChildWithMargins(recyclerView, widthMeasureSpec, heightMeasureSpec)
        val availableVerticalSpace = modeHeight - MarginAwareFrameLayout.getVerticalMargin(recyclerView)
        measureChildWithMargins(childView?.view,
                MeasureSpec.makeMeasureSpec(modeWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(availableVerticalSpace, MeasureSpec.EXACTLY))
    }

    /**
     * placeChild returns the next y, so the row is placed right below the child.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var y = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight
        y = MarginAwareFrameLayout.placeChild(childView?.view, y, left, right, Gravity.CENTER)
        MarginAwareFrameLayout.placeChild(recyclerView, y, left, right, Gravity.CENTER)
        // The row region starts at the bottom edge minus the row's measured height.
        this.touchBottom = b - recyclerView.measuredHeight
        this.touchLeft = l
    }

    // Let touches over the similar-items row reach the recycler view
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Down and move events at or past touchLeft and touchBottom are not intercepted, so the
        // row can scroll.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            if (ev.x >= touchLeft && ev.y >= touchBottom) {
                return false
            }
        }
        if (ev.actionMasked == MotionEvent.ACTION_MOVE) {
            if (ev.x >= touchLeft && ev.y >= touchBottom) {
                return false
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Returns the requested state unchanged after starting or stopping tracking.
     */
    override fun select(active: Boolean): Boolean {
            if (active) {
                getActivity().startUsageTracking()
            } else {
                getActivity().stopUsageTracking()
            }
            return active
    }
}
