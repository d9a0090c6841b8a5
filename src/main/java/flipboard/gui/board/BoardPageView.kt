package flipboard.gui.board

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindTo

/**
 * A section's page in the home carousel: its cover, then its items, a page each, paged upwards.
 * onCoverScrolled hears how much of the cover shows: 1 at the cover, 0 once past it.
 */
class BoardPageView(context: Context, val section: Section, private val onCoverScrolled: (BoardPageView, Float) -> Unit) : FrameLayout(context) {
    val pager: ViewPager = VerticalViewPager(context)

    var coverFraction = 1f
        private set

    /** The section's items as last loaded; the pager's pages follow this copy, not the live list. */
    private var items: List<FeedItem> = section.items.toList()
    private var pendingPage = 0
    private var activeSince = 0L

    private val pageAdapter = object : PagerAdapter() {
        override fun getCount() = 1 + items.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = if (position == 0) coverPage() else itemPage(items[position - 1])
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(page as View)
        }

        override fun isViewFromObject(view: View, page: Any) = view === page

        override fun getItemPosition(page: Any) = POSITION_NONE
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        pager.adapter = pageAdapter
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                coverFraction = if (position == 0) 1f - positionOffset else 0f
                onCoverScrolled(this@BoardPageView, coverFraction)
            }

            override fun onPageSelected(position: Int) {
                // Two pages before the end the next page of the feed is asked for.
                if (position >= pageAdapter.count - 2) FeedUpdater.loadMore(section)
            }
        })
        section.itemEventBus.events()
                .filter { it is Section.ItemEvent.ItemsLoaded }
                .observeOnMainThread()
                .bindTo(this)
                .subscribe {
                    items = section.items.toList()
                    pageAdapter.notifyDataSetChanged()
                    if (pendingPage in 1 until pageAdapter.count) {
                        pager.setCurrentItem(pendingPage, false)
                        pendingPage = 0
                    }
                }
        if (items.isEmpty()) FeedUpdater.refreshSection(section, false)
    }

    /**
     * Tells the page whether it is the one the user sees, for the time spent on the section; with
     * resetPosition it goes back to its cover.
     */
    fun setActive(active: Boolean, resetPosition: Boolean) {
        if (resetPosition) pager.setCurrentItem(0, false)
        if (active && activeSince == 0L) {
            activeSince = SystemClock.elapsedRealtime()
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, section.info.remoteid)
                    .set(UsageEvent.CommonEventData.nav_from, "home_carousel")
                    .submit()
        } else if (!active && activeSince != 0L) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.section)
                    .set(UsageEvent.CommonEventData.section_id, section.info.remoteid)
                    .set(UsageEvent.CommonEventData.time_spent, SystemClock.elapsedRealtime() - activeSince)
                    .submit()
            activeSince = 0L
        }
    }

    /** The page the user is on, for restoreState. */
    fun saveState() = Bundle().apply { putInt("page", pager.currentItem) }

    /** Goes back to the page saveState kept, once the items up to it have loaded. */
    fun restoreState(state: Bundle) {
        pendingPage = state.getInt("page")
        if (pendingPage < pageAdapter.count) {
            pager.setCurrentItem(pendingPage, false)
            pendingPage = 0
        }
    }

    private fun coverPage(): View {
        val cover = LayoutInflater.from(context).inflate(R.layout.board_page_cover, pager, false)
        cover.findViewById<TextView>(R.id.board_page_cover_title).text = section.feedTitle
        cover.findViewById<TextView>(R.id.board_page_cover_description).text = section.info.description ?: section.meta.description
        return cover
    }

    private fun itemPage(item: FeedItem): View {
        val page = LayoutInflater.from(context).inflate(R.layout.board_page_item, pager, false)
        page.findViewById<TextView>(R.id.board_page_item_title).text = item.title ?: item.text
        page.findViewById<TextView>(R.id.board_page_item_text).text = if (item.title != null) item.excerptText ?: item.text else null
        page.findViewById<TextView>(R.id.board_page_item_author).text = item.authorDisplayName
        return page
    }

    /**
     * A pager that pages up and down: touches reach it with their axes swapped, and each page is
     * drawn moved from the side to above or below. It never scrolls sideways, so the carousel
     * around it takes the side swipes.
     */
    private class VerticalViewPager(context: Context) : ViewPager(context) {
        init {
            overScrollMode = View.OVER_SCROLL_NEVER
            setPageTransformer(true) { page, position ->
                page.translationX = page.width * -position
                page.translationY = page.height * position
            }
        }

        private fun swapAxes(event: MotionEvent): MotionEvent {
            event.setLocation(event.y / height * width, event.x / width * height)
            return event
        }

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
            val intercepted = super.onInterceptTouchEvent(swapAxes(ev))
            swapAxes(ev)
            return intercepted
        }

        override fun onTouchEvent(ev: MotionEvent): Boolean = super.onTouchEvent(swapAxes(ev))

        override fun canScrollHorizontally(direction: Int) = false

        override fun canScrollVertically(direction: Int) = super.canScrollHorizontally(direction)
    }
}
