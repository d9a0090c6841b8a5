package flipboard.app.flipping

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.toolbox.ActivityUtils

/**
 * How a FlipPager flips: the drag (in dp) under which a flip is cancelled, and how many pages it
 * keeps drawn.
 */
class FlipConfig(val cancelDistanceDp: Float, val textures: Int)

/**
 * Shows its pages one at a time and flips between them as the user swipes, each page turning over
 * around its middle. FlipUtil tells of each flip.
 */
open class FlipPager(context: Context, private val config: FlipConfig) : ViewPager(context) {
    private val pages = ArrayList<FlipPage>()
    private val flips = FlipUtil.Flips({ this }, { pages.getOrNull(it) })
    private var shouldHaveFlipToRefresh = true
    private var downX = 0f

    val defaultCancelDistance: Int = ActivityUtils.dpToPx(config.cancelDistanceDp, context)

    /** Flips under way: 1 from the user's drag until the page settles, else 0. */
    val runningFlips: Int get() = if (flips.running) 1 else 0

    val currentView: FlipPage get() = pages[currentItem]

    val currentViewIndex: Int get() = currentItem

    val numberOfPages: Int get() = pages.size

    /** A drag shorter than this snaps back to the page. */
    open fun getCancelDistance(): Int = defaultCancelDistance

    /** Told when the user flips back from the first page, where refreshing is allowed. */
    open fun onRefreshRequested() {}

    open fun isRefreshAllowed(): Boolean = true

    /** How many pages are kept drawn: the current one and those beside it. */
    open fun getDesiredNumberOfTextures(): Int = config.textures

    fun setShouldHaveFlipToRefresh(enabled: Boolean) {
        shouldHaveFlipToRefresh = enabled
    }

    fun getPageView(index: Int): View = pages[index].child

    /** Puts page at index; -1 puts it last. */
    fun insertPage(index: Int, page: FlipPage?) {
        pages.add(if (index < 0) pages.size else index, page!!)
        adapter!!.notifyDataSetChanged()
    }

    fun appendPage(page: FlipPage) = insertPage(-1, page)

    init {
        adapter = object : PagerAdapter() {
            override fun getCount() = pages.size

            override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position].also { container.addView(it.view) }

            override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView((page as FlipPage).view)

            override fun isViewFromObject(view: View, page: Any) = (page as FlipPage).view === view

            override fun getItemPosition(page: Any) = pages.indexOf(page).let { if (it < 0) POSITION_NONE else it }
        }
        offscreenPageLimit = Math.max(1, getDesiredNumberOfTextures() / 2)
        addOnPageChangeListener(flips)
        setPageTransformer(false) { page, position ->
            // Every page stays in place; only the half-turned page in front shows.
            page.translationX = -position * page.width
            page.cameraDistance = page.width * 20f
            page.rotationY = -180f * position
            page.visibility = if (Math.abs(position) < 0.5f) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) downX = ev.x
        return super.dispatchTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_UP) {
            val distance = ev.x - downX
            if (currentItem == 0 && distance > getCancelDistance() && shouldHaveFlipToRefresh && isRefreshAllowed()) {
                onRefreshRequested()
            }
            if (Math.abs(distance) < getCancelDistance()) {
                ev.action = MotionEvent.ACTION_CANCEL
            }
        }
        return super.onTouchEvent(ev)
    }
}
