package flipboard.gui.board

import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.util.LoadingFrameLayout

/**
 * The pages of the home carousel: a page for each favourite section, then a last page for making
 * a board from a topic. Until the favourites come it holds one loading page. The title slider
 * follows the pager; onScrollPositionChanged hears how far the page in view has scrolled past its
 * cover (0 at the cover), onSectionScrolled how much of a section's cover shows (1 at the cover).
 */
class BoardCarouselAdapter(
        private val activity: FlipboardActivity,
        private val pager: ViewPager,
        private val titleSlider: SlidingTitleLayout,
        private val onScrollPositionChanged: (Float) -> Unit,
        private val onTopicSelected: (TopicInfo) -> Unit,
        private val onSectionScrolled: (Section, Float) -> Unit
) : PagerAdapter() {
    private var items: List<BoardItem> = emptyList()
    private val pageViews = ArrayList<BoardPageView>()

    /** The favourite sections the pages show; null until they have loaded. */
    var sections: List<Section>? = null
        private set

    val sectionsLoaded: Boolean get() = sections != null

    /** Run, in order, once the sections have loaded. */
    var pendingActions: List<() -> Unit> = emptyList()

    /** A section page's saved state and the position of that page, restored when it is made. */
    var pendingPresenter: Pair<Int, Bundle>? = null

    /** The page for making a board, once made. */
    var lastPage: BoardsRecyclerView? = null
        private set

    val currentPosition: Int get() = pager.currentItem

    init {
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                titleSlider.setScrollPosition(position + positionOffset)
            }

            override fun onPageSelected(position: Int) {
                onScrollPositionChanged(1f - (getPageView(position)?.coverFraction ?: 1f))
            }
        })
    }

    fun updateSections(newSections: List<Section>) {
        sections = newSections
        items = newSections.map { BoardItem.SectionItem(KIND_SECTION, it) } + BoardItem.CreatorItem(KIND_CREATOR)
        titleSlider.setTitles(newSections.map { it.feedTitle } + activity.getString(R.string.home_carousel_create_board_title))
        notifyDataSetChanged()
        val actions = pendingActions
        pendingActions = emptyList()
        actions.forEach { it() }
    }

    fun getSection(position: Int): Section? = (items.getOrNull(position) as? BoardItem.SectionItem)?.section

    /**
     * The position of the section with remoteId, or else, with matchRootTopic, of the board made
     * around that topic; -1 when there is none.
     */
    fun indexOfSection(remoteId: String, matchRootTopic: Boolean = true): Int {
        val sectionPositions = items.indices.filter { items[it] is BoardItem.SectionItem }
        return sectionPositions.firstOrNull { getSection(it)!!.matchesId(remoteId) }
                ?: sectionPositions.firstOrNull { matchRootTopic && getSection(it)!!.info.rootTopic?.remoteid == remoteId }
                ?: -1
    }

    /** The page showing the section at position, if it is made. */
    fun getPageView(position: Int): BoardPageView? {
        val section = getSection(position) ?: return null
        return pageViews.firstOrNull { it.section.isSameSection(section) }
    }

    override fun getCount() = if (sectionsLoaded) items.size else 1

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = items.getOrNull(position)
        val page: View = when (item) {
            is BoardItem.SectionItem -> BoardPageView(activity, item.section) { pageView, coverFraction ->
                onSectionScrolled(pageView.section, coverFraction)
                if (pageView === getPageView(pager.currentItem)) onScrollPositionChanged(1f - coverFraction)
            }.also { pageView ->
                pageViews.add(pageView)
                pendingPresenter?.takeIf { it.first == position }?.let {
                    pageView.restoreState(it.second)
                    pendingPresenter = null
                }
            }
            is BoardItem.CreatorItem -> LayoutInflater.from(activity).inflate(R.layout.home_carousel_create_page, container, false).also {
                val topicList = it.findViewById<BoardsRecyclerView>(R.id.home_carousel_create_list)
                topicList.onTopicSelected = onTopicSelected
                topicList.load()
                lastPage = topicList
            }
            null -> LoadingFrameLayout(activity)
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
        pageViews.remove(page)
    }

    override fun isViewFromObject(view: View, page: Any) = view === page

    /**
     * A section's page stays, moved to where its section now is; every other page is made anew.
     */
    override fun getItemPosition(page: Any): Int {
        val section = (page as? BoardPageView)?.section ?: return POSITION_NONE
        val position = items.indexOfFirst { it is BoardItem.SectionItem && it.section.isSameSection(section) }
        return if (position >= 0) position else POSITION_NONE
    }

    companion object {
        const val KIND_SECTION = 0
        const val KIND_CREATOR = 1
    }
}
