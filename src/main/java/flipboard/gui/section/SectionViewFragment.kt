/*
 * Finds the section named by the arguments in onCreate, then in onCreateView wires a ViewPager, a
 * scrubber and the section's item event stream around a Presenter that cuts the items into pages.
 * The fragment's pages list is the shared state: update rebuilds it from the pager's size in dp,
 * the adapter reads it to build SectionPageView pages, and page selection reads it to report the
 * current item and ask for more. Each page view measures and places its item views in the areas of
 * its template. Loaded items and answered ad requests both trigger update, but only once the pager
 * has a width.
 */
package flipboard.gui.section

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.community.FollowDiscoveryListView
import flipboard.gui.community.GroupJoinButton
import flipboard.gui.section.item.AutoScrollCarousel
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.gui.section.item.FeedItemView
import flipboard.gui.section.item.ItemComponent
import flipboard.gui.section.item.PackageLinkItemView
import flipboard.gui.section.item.RoundUpView
import flipboard.model.ConfigSection
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.toValidItem
import flipboard.service.FLAdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.view.Selectable
import flipboard.util.VideoAdPlayback
import flipboard.util.bindTo
import flipboard.util.getActivity

/**
 * The classic paged section: the section's items on pages of one to three, laid out by the page
 * templates, with a scrubber to move between the pages. More items load when the last page shows.
 * Arguments: "sid" (the section), "nav_from", "show_toolbar".
 */
class SectionViewFragment : Fragment() {
    /**
     * Null when the section is not found among the user's sections; onCreateView then returns the
     * bare layout.
     */
    var presenter: Presenter? = null

    /** Splits the section's items into pages. */
    class Presenter(val section: Section) {
        fun getItems(): List<FeedItem>? = section.items

        /**
         * An image, a round-up or a carousel gets a page of its own; other items share pages of up
         * to three, or two where three do not fit.
         */
        fun getPages(widthDp: Int, heightDp: Int): List<Page> {
            // Keyed by item count; templates filtered out for this size leave their count out.
            val available = PageTemplates.getAvailableTemplates(widthDp, heightDp).associateBy { it.numberOfItems }
            val pages = ArrayList<Page>()
            val pending = ArrayList<FeedItem>()
            fun flush() {
                while (pending.isNotEmpty()) {
                    // Takes the largest count the pending items can fill, or 1 when none fits.
                    // With counts 1, 2 and 3 available, five pending items make pages of 3 and 2;
                    // on a page too short for three, they make pages of 2, 2 and 1.
                    val count = (available.keys.filter { it <= pending.size }.maxOrNull() ?: 1)
                    // Falls back to the first template when no available template has that count.
                    pages.add(Page(available[count] ?: PageTemplates.templates[0], pending.take(count)))
                    repeat(count) { pending.removeAt(0) }
                }
            }
            for (item in section.items.toList()) {
                // These items break the run of shared pages: the pending items are paged first, so
                // the feed order holds.
                if (item.isImage || !item.similarItems.isNullOrEmpty() || carouselSections(item) != null) {
                    flush()
                    pages.add(Page(PageTemplates.templates[0], listOf(item)))
                } else {
                    pending.add(item)
                }
            }
            flush()
            // Suggestions to follow, where there are some, come as a page after the first.
            if (section.followDiscoveryItems.isNotEmpty() && pages.isNotEmpty()) {
                // Inserted at index 1, so with a single page the suggestions end up last.
                pages.add(1, Page(PageTemplates.templates[0], listOf(FeedItem().apply { type = FOLLOW_DISCOVERY })))
            }
            return pages
        }
    }

    /**
     * Every page holds at least one item, since getPages never pages an empty list; selection
     * relies on that when it reads the first item.
     */
    class Page(val template: SectionPageTemplate, val items: List<FeedItem>)

    /**
     * Replaced as a whole by update; the adapter and the page change listener both read it.
     */
    private var pages: List<Page> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**
         * An unknown or missing id leaves the presenter null.
         */
        val section = FlipboardManager.instance.user.findSectionByRemoteId(arguments?.getString("sid"))
        presenter = section?.let { Presenter(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.section_view_fragment, container, false)
        val section = presenter?.section ?: return view
        val navFrom = arguments?.getString("nav_from") ?: "section"
        val toolbar = view.findViewById<Toolbar>(R.id.section_view_toolbar)
        // Hidden unless the argument is true; a missing argument reads as false.
        toolbar.visibility = if (arguments?.getBoolean("show_toolbar") == true) View.VISIBLE else View.GONE
        toolbar.title = section.getFeedTitle()
        // A community group's screen offers to join or leave it.
        if (section.meta.joinTarget != null) {
            toolbar.addView(GroupJoinButton(activity as FlipboardActivity, section, navFrom).joinButton)
        }
        val pager = view.findViewById<ViewPager>(R.id.section_view_pager)
        val scrubber = view.findViewById<SectionScrubber>(R.id.section_view_scrubber)
        val adapter = PagesAdapter(section, navFrom)
        pager.adapter = adapter
        // Dragging the scrubber moves the pager; the page change listener then sets the scrubber's
        // position to match.
        scrubber.setScrubberListener(SectionScrubber.PositionListener { position -> pager.currentItem = position })
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // The page last selected, starting at 0, so the first page is deselected on the first
            // change.
            private var selected = 0

            override fun onPageSelected(position: Int) {
                scrubber.setPosition(position)
                // The page left and the page shown tell their views, as a native ad card's session.
                pager.findViewWithTag<SectionPageView>(selected)?.select(false)
                // Pages are found by the position stored as their tag; a page the pager has
                // already dropped gives null and is skipped.
                pager.findViewWithTag<SectionPageView>(position)?.select(true)
                selected = position
                // The first item of the page counts as the current item.
                FlipboardManager.instance.setCurrentItem(section, pages[position].items.first())
                // Reaching the last page asks for the next batch of items.
                if (position == pages.size - 1) {
                    FeedUpdater.loadMore(section)
                }
            }
        })
        // Pages are made once the pager knows its size, and again as items arrive.
        val update = {
            val density = pager.resources.displayMetrics.density
            pages = presenter!!.getPages((pager.width / density).toInt(), (pager.height / density).toInt())
            adapter.notifyDataSetChanged()
            scrubber.setNumberOfPages(Math.max(pages.size, 1))
            scrubber.setPosition(pager.currentItem)
        }
        // Only a change of size rebuilds the pages, and the update is posted so it runs after this
        // layout pass rather than within it. update converts pixels to dp by density: 1080 by 1920
        // px at density 3 gives 360 by 640 dp, which meets the three-item template's 480 dp
        // minimum height.
        pager.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) pager.post { update() }
        }
        // Each page of the feed that loads gets the ad server's ad for the next ad slot.
        var adSlot = 0
        // The provider reads the pager's pixel size each time it is asked, not once here.
        val adManager = FLAdManager(section, object : FLAdManager.AdSizeProvider {
            override fun getPageSize() = android.graphics.Point(pager.width, pager.height)
        })
        // Starts the scrubber's loading state from the section, since a load may already be
        // running.
        scrubber.setLoading(section.isLoading)
        section.itemEventBus.events()
                .observeOnMainThread()
                .doOnNext { event ->
                    when (event) {
                        is Section.ItemEvent.LoadStarted -> scrubber.setLoading(true)
                        is Section.ItemEvent.ItemsLoaded -> {
                            scrubber.setLoading(false)
                            // Before the first layout the width is 0, and the layout listener does
                            // the first update instead.
                            if (pager.width > 0) update()
                            // Each load asks for the next ad slot; a returned ad rebuilds the
                            // pages, and failures are ignored.
                            adManager.requestAds(adSlot++).bindTo(pager).subscribe({ if (pager.width > 0) update() }, {})
                            // Still on the last page, as when the first load filled one page only.
                            if (pages.isNotEmpty() && pager.currentItem == pages.size - 1) FeedUpdater.loadMore(section)
                        }
                        is Section.ItemEvent.LoadFailed -> scrubber.setLoading(false)
                    }
                }
                .bindTo(pager)
                .subscribe(SubscriberAdapter())
        // An empty section is refreshed, and its ItemsLoaded event requests the first ads;
        // otherwise the items are already there, so ads are requested right away.
        if (section.items.isEmpty()) {
            FeedUpdater.refreshSection(section, false)
        } else {
            adManager.requestAds(adSlot++).bindTo(pager).subscribe({ if (pager.width > 0) update() }, {})
        }
        return view
    }

    private inner class PagesAdapter(private val section: Section, private val navFrom: String) : PagerAdapter() {
        /**
         * Reads the fragment's pages at call time, so the count follows each update.
         */
        override fun getCount() = pages.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = pages[position]
            // Builds a fresh view for every item each time, so a page rebuilt after update shows
            // the current template and items.
            val pageView = SectionPageView(container.context, page.template, page.items.map { itemView(container.context, it) })
            // The position tag lets the page change listener find this view.
            pageView.tag = position
            container.addView(pageView)
            return pageView
        }

        private fun itemView(context: Context, item: FeedItem): ItemComponent {
            val cards = carouselSections(item)
            // Branch order matters: an item that is both an image and a group of sections becomes
            // an image view. Carousels and native ad cards return early, skipping the bind and the
            // click handling below.
            val component: ItemComponent = when {
                item.type == FOLLOW_DISCOVERY -> LayoutInflater.from(context).inflate(R.layout.follow_discovery_list, null) as FollowDiscoveryListView
                item.isImage -> FeedItemView(context).apply { setIndex(0) }
                !item.similarItems.isNullOrEmpty() -> RoundUpView(context).apply { setChildView(PackageLinkItemView(context).apply { bind(section, item) }) }
                cards != null -> return ViewItem(AutoScrollCarousel(context).apply { setCardSections(cards) }, item)
                // A tap on the ad card opens the ad's item, which reports the click; its first session's start reports the impression.
                item.isNativeAd -> return ViewItem(ConstructedNativeAdView(context).apply {
                    setItem(item)
                    // Replaces itself with an empty handler on its first run, so the impression is
                    // submitted once per card view.
                    onSessionBegun = {
                        onSessionBegun = {}
                        item.flintAd?.let { FLAdManager.submitImpression(it.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, it.impression_tracking_urls, false, it) }
                    }
                }, item).apply {
                    // Opens the item the ad refers to, not the ad item itself.
                    view.setOnClickListener { view -> item.refersTo?.toValidItem()?.let { ItemOpener.openItem(it, section, 0, view.getActivity(), false, view, navFrom) } }
                }
                else -> PackageLinkItemView(context)
            }
            component.bind(section, item)
            val videoAd = if (item.isVideoAd) VideoAdPlayback(item, section) else null
            // A video ad plays in place; any other item opens if it converts to a valid item, and
            // otherwise the tap does nothing.
            component.view.setOnClickListener { view ->
                if (videoAd != null) videoAd.play(view)
                else item.toValidItem()?.let { ItemOpener.openItem(it, section, 0, view.getActivity(), false, view, navFrom) }
            }
            return component
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            container.removeView(page as View)
        }

        override fun isViewFromObject(view: View, page: Any) = view === page

        /**
         * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, since
         * any page may now have a new template or new items.
         */
        override fun getItemPosition(page: Any) = POSITION_NONE
    }

    /** A view that shows its item by itself (a carousel of a group's sections, a native ad card), as a page item. */
    private class ViewItem(private val view: View, private val item: FeedItem) : ItemComponent {
        override fun getView() = view

        override fun getItem() = item

        /**
         * These views already show their item, so bind does nothing; they also take no action
         * listeners, report no top inset and cannot be swiped.
         */
        override fun bind(section: Section, item: FeedItem) {}

        override fun setActionClickListener(actionId: Int, listener: View.OnClickListener) {}

        override fun setTopInset(inset: Int) = false

        override fun isSwipeable() = false
    }

    /**
     * Lays the item views out in the template's areas, with the divider lines over them.
     */
    private class SectionPageView(context: Context, private val template: SectionPageTemplate, private val itemViews: List<ItemComponent>) : ViewGroup(context) {
        /**
         * Read once at creation, so the areas follow the orientation the view was made in.
         */
        private val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        private val dividerView = SectionDividerView(context)
        private val space = resources.getDimensionPixelSize(R.dimen.item_space)

        init {
            // Items are added before the divider, so the divider draws over them.
            itemViews.forEach { addView(it.view) }
            dividerView.setSubViewsOrientation(isLandscape)
            dividerView.setPageData(template, itemViews.map { it.item }, itemViews, false)
            addView(dividerView)
        }

        /**
         * Only item views that implement Selectable hear of the change.
         */
        fun select(selected: Boolean) = itemViews.forEach { (it.view as? Selectable)?.select(selected) }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            setMeasuredDimension(width, height)
            itemViews.forEachIndexed { i, itemView ->
                val area = template.getAreas(isLandscape)[i]
                // Each item gets its area's fraction of the page, less the space. On a landscape
                // page 1000 px wide with a space of 8, each half of the two-item template is 500 −
                // 8 = 492 px wide.
                itemView.view.measure(MeasureSpec.makeMeasureSpec((area.getWidth(isLandscape) * width).toInt() - space, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((area.getHeight(isLandscape) * height).toInt() - space, MeasureSpec.EXACTLY))
            }
            dividerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            itemViews.forEachIndexed { i, itemView ->
                val area = template.getAreas(isLandscape)[i]
                // Half the space on each side centres the item in its area: x is 4 for the first
                // half and 504 for the second, leaving 8 px between them.
                val x = (area.getX(isLandscape) * (r - l)).toInt() + space / 2
                val y = (area.getY(isLandscape) * (b - t)).toInt() + space / 2
                itemView.view.layout(x, y, x + itemView.view.measuredWidth, y + itemView.view.measuredHeight)
            }
            dividerView.layout(0, 0, r - l, b - t)
        }
    }

    companion object {
        /** The type of the page item that stands for the follow suggestions. */
        private const val FOLLOW_DISCOVERY = "followDiscovery"

        /**
         * The sections of a group of section items, as carousel cards; null for any other item.
         */
        private fun carouselSections(item: FeedItem): List<ConfigSection>? {
            val items = item.items
            // Null unless the item is a group whose items are all sections with a link; an empty
            // group also gives null.
            if (!item.isGroup || items.isNullOrEmpty() || !items.all { it.isSection && it.detailSectionLink != null }) return null
            return items.map { sectionItem ->
                ConfigSection().apply {
                    remoteid = sectionItem.detailSectionLink.remoteid
                    // The link's title wins, and the item's title is the fallback.
                    title = sectionItem.detailSectionLink.title ?: sectionItem.title
                    image = sectionItem.availableImage
                }
            }
        }
    }
}
