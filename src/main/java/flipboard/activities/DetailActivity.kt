/*
 * Shows one feed item full screen. onCreate picks the first page from the intent and saved state:
 * a paywall roadblock, a single image, web or video view, a section placeholder that waits for the
 * item to load, or a flipmag view hosted in a FlipPager. Flip events from FlipUtil update
 * pagesFlipped and reachedLastPage and call updateAds on the computation scheduler, which creates
 * one FLAdManager under adLock. The manager's received-ad callback and each idle flip then run
 * tryInsertAdPage on the main thread, which inserts ad pages into the flipmag view and records
 * their indices in pageAds. Time between onResume and onPause is summed and logged with the flip
 * counts in onDestroy, and finish returns pages_since_last_ad to the caller with result code 3.
 */
package flipboard.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.widget.TextViewCompat
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Pair
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import flipboard.app.flipping.DetailPage
import flipboard.app.flipping.FlipPage
import flipboard.app.flipping.FlipUtil
import flipboard.app.flipping.FlipPager
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.FlipConfigs
import flipboard.gui.RoadBlock
import flipboard.gui.SocialBarTablet
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.RelatedStoriesView
import flipboard.gui.item.RssDetailView
import flipboard.gui.item.VideoDetailView
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.ItemTimeEvent
import flipboard.gui.section.SectionDetailView
import flipboard.gui.section.SectionViewState
import flipboard.gui.section.SectionItems
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.iterators.Json
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Account
import flipboard.service.ConfigHolder
import flipboard.service.FLAdManager
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.ItemHelper
import flipboard.service.Section
import flipboard.service.prefs
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.Observer
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.events.ResultSubscriber
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.tracking.ScreenTracker
import flipboard.usage.UsageEvents
import flipboard.util.AccountErrorHelper
import flipboard.util.ArticleIntents
import flipboard.util.CrashLogger
import flipboard.util.ImageSaver
import flipboard.util.ItemActions
import flipboard.util.LaunchTimer
import flipboard.util.Log
import flipboard.util.MeteringHelper
import flipboard.util.MeteringView
import flipboard.util.NetworkCache
import flipboard.util.VideoLauncher
import flipboard.util.WebPageHelper
import flipboard.util.bindTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Most fields are written during onCreate and later read by touch, lifecycle and ad code. Many
 * members check flipView for null because single-view layouts never create a pager.
 */
class DetailActivity : FlipboardActivity() {
    /**
     * First page chosen in onCreate. onBackPressed uses it to let a lone WebDetailView go back,
     * and dispatchTouchEvent uses it for the briefing swipe-to-close check.
     */
    private var detailView: FlipPage? = null

    /**
     * Finger spread in pixels when the second pointer went down. A value of 0.0 means there is no
     * pinch baseline, so dispatchTouchEvent neither scales nor closes.
     */
    private var pinchDistance = 0.0
    /**
     * True when onCreate shows a lone page without a FlipPager. It turns off the tablet pinch
     * gesture and sends back presses to that page's web view.
     */
    private var hasSingleDetailView = false
    /**
     * Highest pointer count since the last ACTION_DOWN. A pinch closes the item only if this
     * stayed at exactly 2.
     */
    private var maxPointerCount = 0

    /**
     * elapsedRealtime at the latest onResume. onPause adds the interval since then to
     * timeSpentMillis, which onDestroy logs and then resets.
     */
    private var resumeTimeMillis: Long = 0
    private var timeSpentMillis: Long = 0

    /**
     * True only when the item is metered and its content service equals the section's. onPause
     * closes the screen if a RoadBlock page is current while this flag or roadblockNeeded holds.
     */
    private var meteringRequired = false
    /**
     * A metered item from the section's own service always needs a roadblock. From another service
     * it needs one only on phones, and only for a paywall service.
     */
    private var roadblockNeeded = false

    /**
     * Set from an intent extra. configureToolbar then adds a button back to originSection,
     * labelled with originButtonTitle or the section title.
     */
    private var launchedBySStream = false
    private var originSection: Section? = null
    private var originButtonTitle: String? = null

    /**
     * Y position of the last ACTION_DOWN. Later events are compared against it for the briefing
     * swipe-to-close on flipmag pages.
     */
    private var touchStartY = 0f
    /**
     * Drag distances in pixels, converted in onCreate from 14dp and 120dp. A downward drag past
     * the first value closes the first page; an upward drag past the second closes the last page.
     */
    private var swipeDownThreshold = 0f
    private var swipeUpThreshold = 0f

    /**
     * Set by createDetailView when it builds a FlipmagDetailView. It keeps onCreate on the pager
     * path and makes applyOrientation defer to the base rule.
     */
    private var isFlipmagView = false
    /**
     * Makes finish play a fade-out. It is set for image views and for a pinch-close made inside
     * the app.
     */
    private var finishWithFade = false

    /**
     * Reports the pager's current size to the ad manager. With no pager yet it reports a 0x0
     * point.
     */
    private val adSizeProvider = object : FLAdManager.AdSizeProvider {
        override fun getPageSize(): Point {
            val adSize = Point()
            if (flipView != null) {
                adSize.set(flipView!!.width, flipView!!.height)
            }
            return adSize
        }
    }

    /**
     * Guards creating and replacing adManager. updateAds is reached on the computation scheduler
     * from onCreate, onResume and flip events, so calls can overlap.
     */
    private val adLock = Any()

    /**
     * Last WebDetailView built. It is read by the page callbacks, by the swipe-back check in
     * dispatchTouchEvent, by onBackPressed through detailView, and by onDestroy, which blanks its
     * web view.
     */
    private var webDetailView: WebDetailView? = null

    /**
     * Taken from the opened_from_briefing extra. It enables the edge-scroll and swipe gestures
     * that close the activity.
     */
    private var openedFromBriefing = false

    /**
     * Handed to every FLAdManager this activity creates. It logs the ad's spacing and posts
     * tryInsertAdPage to the main thread, since that method changes views; it returns null.
     */
    private var adReceivedCallback: (FLAdManager.AdHolder) -> Any? = {
        FLAdManager.log.info("AD_RECEIVED callback with offset %s", it.ad.min_pages_before_shown)
        FlipboardManager.instance.postOnMainThread(Runnable {
            tryInsertAdPage()
        })
        null
    }

    /**
     * Maps a flipmag page index to the ad placed at that page. tryInsertAdPage fills it and uses
     * its highest key to space video ads, and the onPageShown calls look up the current page in
     * it.
     */
    var pageAds = SparseArray<Ad>()

    var flipView: FlipPager? = null
    var currentItem: FeedItem? = null
    /**
     * True while onCreate waits for a section refresh to deliver the item. While it is set, a null
     * first page does not make onCreate finish.
     */
    var waitingForSection = false
    var sectionDetailView: SectionDetailView? = null
    /**
     * Set once a related-stories page has been appended. After that, tryInsertAdPage drops ads
     * whose page index is at or past the flipmag page count.
     */
    var relatedStoriesInserted = false
    var navFrom: String? = null
    var imageUrl: String? = null
    var adManager: FLAdManager? = null
    /**
     * Seeded from the intent and updated from the ad manager after each page report. finish
     * returns it in the result, so ad spacing carries across detail screens.
     */
    var pagesSinceLastAd = 0
    var reachedLastPage = false
    /**
     * Starts at 1 for the opening page, and each FLIP_WILL_COMPLETE adds one. onDestroy logs it
     * and sets it back to 1.
     */
    var pagesFlipped = 1

    /**
     * Builds the screen from extras and saved state: it resolves the current item, logs entry and
     * read state, picks a first page, then shows it alone or inside a FlipPager and wires the
     * flip, related-stories and ad streams. The order matters: the metering flags must be set
     * before the first-page choice, and the pager must exist before the ad block near the end.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class may already have started finishing, so nothing else is built.
        if (isFinishing) {
            return
        }

        val extras = intent.extras
        // When no section was resolved, extras with one entry or fewer count the same as no
        // extras.
        if (this.section == null && (extras == null || extras.size() <= 1)) {
            // no intent, or no extras? then we won't be able to find out what view to push
            Log.mainLog.info("exiting, no section present")
            finish()
            return
        }
        isDetailScreen = true

        openedFromBriefing = intent.getBooleanExtra("opened_from_briefing", openedFromBriefing)
        // Swipe thresholds in pixels for the briefing close gesture on flipmag pages.
        swipeDownThreshold = ActivityUtils.dpToPx(14f, this).toFloat()
        swipeUpThreshold = ActivityUtils.dpToPx(120f, this).toFloat()

        // Carried over from the previous detail screen so that ad spacing continues.
        pagesSinceLastAd = extras!!.getInt("pages_since_last_ad")
        val openedFromWidget = extras.getBoolean("extra_opened_from_widget", false)
        // A widget launch counts as opened outside the app. That changes toolbar navigation and
        // how a pinch closes the screen.
        openedInApp = openedInApp and !openedFromWidget

        // The metering flags are computed from the base-class feedItem, not from currentItem. For
        // example, a metered item from another service on a tablet gets roadblockNeeded false,
        // while a metered item from the section's own service gets true.
        feedItem?.let { sourceItem ->
            val sameService = sourceItem.contentService != null && sourceItem.contentService == this.section!!.contentService()
            meteringRequired = sourceItem.meteringEnabled && sameService
            roadblockNeeded = if (sourceItem.meteringEnabled) {
                if (!sameService) {
                    FlipboardManager.instance.deviceInfo.isPhone() && Account.isPaywallService(sourceItem.contentService)
                } else {
                    true
                }
            } else {
                false
            }
        }
        // Saved state wins over the intent, so a recreated activity returns to the item last
        // shown. onSaveInstanceState stores this id only when a pager exists.
        val currentItemId = if (savedInstanceState != null && savedInstanceState.containsKey("extra_current_item"))
            savedInstanceState.getString("extra_current_item")
        else
            extras.getString("extra_current_item")

        if (this.section != null) {
            currentItem = this.section!!.findItemById(currentItemId)
            currentItem = ItemHelper.getBackingItem(currentItem)

            // If we can't find the item, try loading the json from the bundle
            if (currentItem == null && savedInstanceState != null) {
                val json = savedInstanceState.getString("state_item_json")
                if (json != null) {
                    currentItem = Json.fromJson(json, FeedItem::class.java)
                    // Add the restored item back to the section, if it's still hanging around
                    if (this.section != null && currentItem != null) {
                        // Adding the rebuilt item back lets later findItemById lookups in this
                        // section find it.
                        this.section!!.addItems(listOf(this.currentItem!!))
                    }
                }
            }
            // Only launches from outside the app log a widget tap and ensure the section's items
            // are loaded; in-app launches skip both.
            if (!openedInApp) {
                if (openedFromWidget) {
                    UsageEvents.logWidgetTap(intent, this.section!!.sectionInfo.remoteid, currentItemId, currentItem)
                }
                this.section!!.ensureItemsLoaded()
            }
        }

        navFrom = extras.getString("flipboard_nav_from")

        // With no item found, a synthetic placeholder carrying only the id is used, so read-state
        // and entry logging still have an item. It also carries a referring ad when the extra
        // holds a positive ad id.
        val item = currentItem ?: run {
            val item = FeedItem("synthetic-client-unknown-item-type")
            item.id = currentItemId
            val adId = extras.getInt("extra_referring_ad_id")
            if (adId > 0) {
                val ad = Ad()
                ad.ad_id = adId.toString()
                ad.ad_type = extras.getString("extra_referring_ad_type")
                item.adHolder = FLAdManager.AdHolder(ad)
            }
            item
        }

        //section could be null at this point
        val section = this.section
        if (item.canRead && !item.read) {
            FlipboardManager.instance.updateReadState(section, item)
            FlipboardManager.instance.updateReadState(section, null)
        }

        logItemEntered(item, this.section, navFrom)

        // Access type for the base-class feedItem. NONE together with roadblockNeeded selects the
        // roadblock page.
        val type = MeteringHelper.getAccessType(this, feedItem)

        //this view could be a roadblock, a single item view, a detail view, or null
        val firstPage: FlipPage? = when {
            roadblockNeeded && type === MeteringHelper.AccessType.NONE -> {
                val roadblock = View.inflate(this, R.layout.nyt_roadblock, null) as RoadBlock
                val service = feedItem!!.contentService

                roadblock.setService(service)
                roadblock.setLogoClickListener {
                    onLogoClicked()
                }
                roadblock.setSubscribeClickListener {
                    showLoginOrSubscribe(roadblock, service, true)
                }
                roadblock.setSignInClickListener {
                    showLoginOrSubscribe(roadblock, service, false)
                }
                // A roadblock is shown alone, so no pager is built.
                hasSingleDetailView = true
                DetailPage(roadblock)
            }
            else -> {
                // section_fetch_new asks for a section refresh before the item is shown.
                if (extras.getBoolean("section_fetch_new", false)) {
                    waitingForSection = true
                }
                launchedBySStream = extras.getBoolean("extra_launched_by_sstream", false)
                if (launchedBySStream) {
                    originButtonTitle = extras.getString("extra_flipboard_button_title")
                    // If the origin id is not among the user's sections, a new Section with that
                    // id is created and added to the user. This gives the back-to-origin button a
                    // target.
                    val originSectionId = intent.getStringExtra("extra_origin_section_id")
                    if (originSectionId != null) {
                        originSection = flipboardManager.getUser().findSectionByRemoteId(originSectionId)
                        if (originSection == null) {
                            originSection = Section(originSectionId, null, null, null, null, false)
                            flipboardManager.getUser().addSection(originSection!!)
                        }
                    } else {
                        originSection = this.section
                    }
                }

                when {
                    // The image URL, raw HTML and open-URL extras each produce one view through
                    // createViewFromBundle. The image URL is checked first.
                    extras.containsKey("detail_image_url") -> {
                        hasSingleDetailView = true
                        createViewFromBundle(extras)
                    }
                    extras.containsKey("detail_open_url") || extras.containsKey("flipmag_show_html") -> {
                        hasSingleDetailView = true
                        createViewFromBundle(extras)
                    }
                    // There is no item yet and a refresh was requested: a loading placeholder is
                    // shown and the section is observed until the item appears.
                    feedItem == null && waitingForSection -> {
                        if (this.section != null) {
                            this.section!!.addObserver(object : Observer<Section, Section.Message, Any> {
                                // Counts END_UPDATE notifications; paging through the feed stops
                                // after 40 of them.
                                private var attempts = 0

                                override fun onNotify(sender: Section, message: Section.Message, value: Any?) {
                                    when (message) {
                                        // The observer removes itself on every END_UPDATE. It adds
                                        // itself back only when another page of the feed is to be
                                        // loaded.
                                        Section.Message.END_UPDATE -> {
                                            attempts++
                                            this@DetailActivity.section!!.removeObserver(this)
                                            waitingForSection = false

                                            if (this@DetailActivity.section!!.hasItems()) {
                                                // itemId is the base-class value here, not
                                                // currentItemId. A found item becomes both feedItem
                                                // and currentItem.
                                                feedItem = this@DetailActivity.section!!.findItemById(itemId)
                                                feedItem = ItemHelper.getBackingItem(feedItem)
                                                if (feedItem != null) {
                                                    currentItem = feedItem
                                                    if (isFinishing) {
                                                        return
                                                    }
                                                    flipboardManager.postOnMainThread(Runnable {
                                                        if (!isFinishing) {
                                                            // Albums open in their own screen, and this activity
                                                            // closes.
                                                            if (feedItem!!.isAlbum()) {
                                                                ItemActions.openAlbumItem(feedItem!!, this@DetailActivity, navFrom ?: "detail")
                                                                finish()
                                                                return@Runnable
                                                            }
                                                            val page = createDetailView(feedItem)
                                                            applyOrientation()
                                                            // A flipmag page gets the same pager setup as the
                                                            // pager path below: four textures, no refresh, and
                                                            // pagesFlipped counting on FLIP_WILL_COMPLETE.
                                                            if (page is FlipmagDetailView) {
                                                                val flipConfig = FlipConfigs.detailConfig()
                                                                flipView = object : FlipPager(this@DetailActivity, flipConfig) {
                                                                    override fun getCancelDistance(): Int {
                                                                        return defaultCancelDistance
                                                                    }

                                                                    override fun onRefreshRequested() {}

                                                                    override fun isRefreshAllowed(): Boolean {
                                                                        return false
                                                                    }

                                                                    override fun getDesiredNumberOfTextures(): Int {
                                                                        return 4
                                                                    }
                                                                }
                                                                val flipObservable = FlipUtil.events().filter { flipEvent ->
                                                                    flipEvent.flipView === flipView && flipEvent.message === FlipUtil.Message.FLIP_WILL_COMPLETE
                                                                }.bindTo(this@DetailActivity).doOnNext {
                                                                    pagesFlipped++
                                                                }
                                                                flipObservable.subscribe(object : ResultSubscriber<FlipUtil.FlipEvent>() {
                                                                    override fun onError(e: Throwable) {}
                                                                })
                                                                flipView!!.setShouldHaveFlipToRefresh(false)
                                                                flipView!!.insertPage(-1, page)
                                                                attachFlipView(flipView!!)
                                                                setContentView(flipView!!)
                                                                return@Runnable
                                                            }
                                                            if (page != null) setContentView(page.view)
                                                        }
                                                    })
                                                }
                                            } else {
                                                Log.mainLog.warn("Section has no items in detailview")
                                            }
                                            // The item is still missing. If the section has items,
                                            // is not at its end and fewer than 40 attempts were
                                            // made, the observer re-registers and loads more after
                                            // 50 ms. Otherwise the no-content view is shown. For
                                            // example, on the 40th END_UPDATE attempts equals 40
                                            // and the loop stops.
                                            if (feedItem == null) {
                                                val loadedSection = this@DetailActivity.section!!
                                                if (loadedSection.hasItems() && attempts < 40 && !loadedSection.endOfFeed) {
                                                    waitingForSection = true
                                                    loadedSection.addObserver(this)
                                                    FlipboardManager.postDelayed(50L, Runnable {
                                                        FeedUpdater.loadMore(this@DetailActivity.section!!)
                                                    })
                                                    return
                                                }
                                                Log.mainLog.warn("DetailView is null after section load, showing no-content view instead")
                                                if (!isFinishing) {
                                                    flipboardManager.postOnMainThread(Runnable {
                                                        if (sectionDetailView != null) {
                                                            sectionDetailView!!.showNoContent()
                                                        }
                                                    })
                                                    return
                                                }
                                            }
                                        }
                                        // value is true while loading runs, and only then is the
                                        // spinner shown.
                                        Section.Message.IN_PROGRESS -> {
                                            flipboardManager.postOnMainThread(Runnable {
                                                if (sectionDetailView != null && true == value) {
                                                    sectionDetailView!!.showLoading()
                                                }
                                            })
                                        }
                                        else -> {}
                                    }
                                }
                            })
                            // The refresh starts after the observer is registered, so its
                            // END_UPDATE reaches the observer.
                            FeedUpdater.refreshSection(this.section!!, false)
                            sectionDetailView = SectionDetailView(this, this.section, navFrom)
                            sectionDetailView!!.showLoading()
                            hasSingleDetailView = true
                            DetailPage(this.sectionDetailView)
                        } else {
                            // A missing section is reported as non-fatal, waitingForSection is
                            // cleared and there is no first page, so the exit branch below runs.
                            CrashLogger.logNonFatal(IllegalStateException("Section null from sstream"), null)
                            waitingForSection = false
                            null
                        }
                    }
                    // Known item: its view is built. A flipmag view needs the pager; any other
                    // kind is shown alone.
                    currentItem != null -> {
                        val feedView = createDetailView(currentItem!!)
                        MeteringHelper.trackArticleView(this, currentItem)

                        var singleView = true
                        //Current item is flipmag
                        if (isFlipmagView) {
                            singleView = false
                        }
                        hasSingleDetailView = singleView
                        feedView
                    }
                    else -> null
                }
            }
        }

        when {
            // Nothing to show and nothing pending, so the screen logs and leaves. A widget launch
            // closes with closeDetail instead of finish.
            firstPage == null && !waitingForSection -> {
                Log.mainLog.info("exiting, can't find a fitting detailview")
                CrashLogger.logNonFatal(IllegalStateException("can't find a fitting detailview"),
                        "section is ${this.section}, item id is $itemId, extras: $extras")
                if (openedFromWidget) {
                    closeDetail()
                    return
                }
                finish()
                return
            }
            !hasSingleDetailView -> {
                val flipConfig = FlipConfigs.detailConfig()
                // Pager with refresh disabled, the default cancel distance and four textures.
                this.flipView = object : FlipPager(this, flipConfig) {
                    override fun getCancelDistance(): Int {
                        return defaultCancelDistance
                    }

                    override fun onRefreshRequested() {}

                    override fun isRefreshAllowed(): Boolean {
                        return false
                    }

                    override fun getDesiredNumberOfTextures(): Int {
                        return 4
                    }
                }
                flipView!!.setShouldHaveFlipToRefresh(false)

                // Counts flips as they complete and logs the page position when a flip finishes.
                // The stream is bound to this activity with bindTo and observed on the main
                // thread.
                FlipUtil.events().filter { flipEvent ->
                    flipEvent.flipView === flipView &&
                            (flipEvent.message === FlipUtil.Message.FLIP_WILL_COMPLETE
                                    || flipEvent.message === FlipUtil.Message.FLIP_FINISHED)
                }.bindTo(this).observeOn(AndroidSchedulers.mainThread()).doOnNext { flipEvent ->
                    if (flipEvent.message === FlipUtil.Message.FLIP_WILL_COMPLETE) {
                        pagesFlipped++
                    } else if (flipEvent.message === FlipUtil.Message.FLIP_FINISHED) {
                        detailLog.info("Number of pages: %d, current index: %d", flipView!!.numberOfPages, flipView!!.currentViewIndex)
                    }
                }.subscribe()
                flipView!!.insertPage(-1, firstPage)
                attachFlipView(flipView!!)

                // Related stories are fetched only on phones and appended after the flipmag's
                // pages.
                if (FlipboardManager.instance.deviceInfo.isPhone()) {
                    (flipView!!.currentView.child as FlipmagDetailView).let { flipmagView ->
                        val client = FlipboardManager.instance.flapClient
                        val item = currentItem!!
                        val pageLoadObservable = flipmagView.pageLoadObservable

                        val moreStoriesSectionLink = item.moreStoriesSectionLink
                        // With no related-stories link the stream is empty and no page is added.
                        // Otherwise the response is fetched on the IO scheduler, parsed, and
                        // dropped if it has no items. The result is emitted again for every
                        // emission of pageLoadObservable.
                        val relatedStoriesObservable: Observable<FeedItem> = if (moreStoriesSectionLink == null) {
                            Observable.empty()
                        } else {
                            client.api.getRelatedStories(moreStoriesSectionLink.remoteid).subscribeOnIo()
                                    .flatMap { response -> Observable.just(Json.fromJson(response.string(), FeedItem::class.java)) }
                                    .filter { relatedStoriesItem -> relatedStoriesItem.items != null }
                                    .flatMap { relatedStoriesItem -> pageLoadObservable.map { relatedStoriesItem } }
                        }

                        relatedStoriesObservable
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext { relatedStoriesItem ->
                                    val relatedStoryItems = relatedStoriesItem.items
                                    // Picks up to five stories. A featured item takes one slot,
                                    // and the other slots go to posts that have a title and whose
                                    // user is not muted. For example, a featured item plus six
                                    // valid posts gives 1 + 4 = 5 items.
                                    val items = mutableListOf<FeedItem>()
                                    val user = FlipboardManager.instance.getUser()
                                    val featuredItem = SectionItems.findFeaturedItem(relatedStoryItems)
                                    var itemCount: Int
                                    if (featuredItem != null) {
                                        items.add(featuredItem)
                                        itemCount = 4
                                    } else {
                                        itemCount = 5
                                    }
                                    for (flipItem in relatedStoryItems) {
                                        if (itemCount <= 0) {
                                            break
                                        }
                                        if (flipItem !== featuredItem &&
                                                flipItem.isPost() && !TextUtils.isEmpty(flipItem.title) &&
                                                !user.isMuted(flipItem.userid)) {
                                            items.add(flipItem)
                                            itemCount--
                                        }
                                    }
                                    // Fewer than three picks adds no page. For example, one
                                    // featured item and one post gives 2, and nothing is appended.
                                    if (items.size >= 3) {
                                        val relatedStories = RelatedStoriesView.create(this@DetailActivity, relatedStoriesItem.title, items, this.section, currentItem, navFrom)
                                        flipView!!.appendPage(relatedStories)
                                        val view = flipView!!.currentView.child
                                        if (view is FlipmagDetailView) {
                                            // The flipmag's page count is raised by one so its
                                            // paging covers the appended page.
                                            view.pagerState.incrementPageCount()
                                        }
                                        relatedStoriesInserted = true
                                    }
                                }.bindTo(this).subscribe(SubscriberAdapter())
                    }
                }
                setContentView(flipView!!)
                detailView = firstPage
            }
            else -> {
                detailView = firstPage
                if (firstPage != null) {
                    setContentView(firstPage.view)
                }
            }
        }

        // Ads are wired only when both an item and a pager exist. The first updateAds call forces
        // a fresh ad manager for the starting index.
        if (feedItem != null && flipView != null) {
            val currentViewIndex = flipView!!.currentViewIndex
            Observable.just(null as Any?)
                    .bindTo(this)
                    .observeOn(Schedulers.computation())
                    .doOnNext {
                        updateAds(currentViewIndex, true)
                    }.subscribe()

            // On each idle or completing flip of a flipmag page, an ad manager is created if
            // missing. On idle, the handler also records whether the last page was reached and
            // reports the shown page to the manager. Only idle events then try to insert an ad
            // page on the main thread. currentViewIndex is the value captured here, not the flip's
            // index.
            FlipUtil.events().filter { flipEvent ->
                flipEvent.flipView === flipView && (flipEvent.message === FlipUtil.Message.FLIPS_IDLE
                        || flipEvent.message === FlipUtil.Message.FLIP_WILL_COMPLETE)
            }.bindTo(this).observeOn(Schedulers.computation()).map { flipEvent ->
                flipEvent.page?.let { page ->
                    (page.child as? FlipmagDetailView)?.let { flipmagView ->
                        adManager ?: updateAds(currentViewIndex, false)

                        if (flipEvent.message === FlipUtil.Message.FLIPS_IDLE) {
                            val currentPage = flipmagView.currentPage
                            // Once set, the flag stays set. For example, with pageCount 8,
                            // reaching page 7 sets it.
                            reachedLastPage = reachedLastPage || currentPage == flipmagView.pageCount - 1

                            adManager?.let { manager ->
                                val ad = pageAds.get(currentPage)
                                manager.onPageShown(currentPage, ad, 0, ItemHelper.isSponsored(currentItem))
                                pagesSinceLastAd = manager.pagesSinceLastAd
                            }
                        }
                    }
                }
                flipEvent
            }.filter { event -> event.message === FlipUtil.Message.FLIPS_IDLE }
                    .observeOn(AndroidSchedulers.mainThread()).doOnNext { tryInsertAdPage() }
                    .subscribe()
        }

        LaunchTimer.stop()

        ScreenTracker.track(this, "detail")

        // A target action opens comments or the flip dialog through the handler after onCreate
        // returns.
        val targetAction = extras.getString("extra_target_action")
        if ("extra_target_comment" == targetAction) {
            handler.post { ItemActions.openStatusItem(currentItem!!, this.section!!, this@DetailActivity, navFrom ?: "detail", false) }
            return
        }
        if ("extra_target_flip" == targetAction) {
            handler.post { ItemActions.openFlip(this@DetailActivity, getFlipTarget(), this.section, currentItem!!, navFrom ?: "detail", null) }
        }
    }

    /**
     * Runs on the main thread and does nothing while a flip is animating. It asks the ad manager
     * for the next ad at the current flipmag page. Ads with an asset are downloaded and inserted
     * when the download completes, full-bleed MRAID items are inserted directly, and when no ad is
     * ready a pending video ad may be placed on the next page.
     */
    internal fun tryInsertAdPage() {
        AccountErrorHelper.trace("tryInsertAdPage")
        if (flipView!!.runningFlips != 0) {
            return
        }
        val child = flipView!!.currentView.child
        if (child is FlipmagDetailView) {
            val currentPage = child.currentPage
            val adHolder = adManager!!.nextAd(currentPage, null, ItemHelper.isSponsored(currentItem))
            if (adHolder != null) {
                val adPageIndex = adHolder.ad.page
                if (adHolder.asset != null) {
                    val totalPages = child.pageCount

                    // If related stories are inserted into pageview, the actual total pages has increased
                    if (!relatedStoriesInserted || adPageIndex < totalPages) {
                        val url = adHolder.asset.url
                        // An asset with no URL completes at once with null, so onCompleted still
                        // inserts the page. A download that yields null throws in doOnNext, and
                        // the error goes to onError.
                        val downloadObservable = if (url != null)
                            NetworkCache.observeBytes(url).observeOn(AndroidSchedulers.mainThread()).bindTo(this)
                                    .doOnNext { p ->
                                        if (p as Pair<*, *>? == null) {
                                            throw RuntimeException("unsuccessful download of ad")
                                        }
                                    }
                        else Observable.just<Pair<ByteArray, String>>(null)
                        downloadObservable.subscribe(object : ResultSubscriber<Pair<ByteArray, String>>() {
                            override fun onCompleted() {
                                // The index is recorded before the view is inserted, so later
                                // onPageShown calls find the ad for that page.
                                pageAds.put(adPageIndex, adHolder.ad)
                                val adItemView = View.inflate(this@DetailActivity, R.layout.item_ad, null) as AdItemView
                                adItemView.bindAd(section, adHolder)
                                adItemView.setVideoInfo(adHolder.ad)
                                adItemView.bindItem(section, currentItem)
                                child.insertPageAt(adPageIndex, adItemView)
                            }

                            override fun onError(e: Throwable) {
                                FLAdManager.log.errorThrowable(e)
                                // The failed slot is reported back to the ad manager through
                                // recordAdResult.
                                adManager!!.recordAdResult(adPageIndex, true)
                            }
                        })
                    }
                    return
                }
                // Without an asset, only an item flagged isMraidAdxFullBleed is inserted, using
                // the view the holder already has.
                if (adHolder.ad.item != null && adHolder.ad.item!!.isMraidAdxFullBleed) {
                    pageAds.put(adPageIndex, adHolder.ad)
                    child.insertPageAt(adPageIndex, adHolder.view!!)
                }
                return
            }
            // A video ad goes at the later of the last ad page plus its spacing and the next page,
            // and only if that is the next page and within the page count. For example, with the
            // last ad at 3, spacing 4 and current page 6, max(7, 7) = 7 and the ad is inserted. On
            // page 4, max(7, 5) = 7 is not 5, so the ad waits.
            val videoAd = adManager!!.pendingVideoAd
            if (videoAd != null) {
                // With no ads placed yet, lastPage is 0.
                val lastPage = if (pageAds.size() > 0) pageAds.keyAt(pageAds.size() - 1) else 0
                val nextPageIndex = child.currentPage + 1
                val pageToInsert = Math.max(lastPage + videoAd.min_pages_before_shown, nextPageIndex)

                if (pageToInsert < child.pageCount &&
                        pageToInsert <= nextPageIndex && videoAd.item != null && videoAd.item!!.isVideoAd) {
                    pageAds.put(pageToInsert, videoAd)
                    val videoAdItemView = LayoutInflater.from(this).inflate(R.layout.item_video_ad, child, false) as VideoAdItemView
                    videoAdItemView.setAdItem(section, videoAd.item)
                    child.insertPageAt(pageToInsert, videoAdItemView)
                    // The pending ad is cleared so it cannot be inserted twice.
                    adManager!!.pendingVideoAd = null
                }
            }
        }
    }

    /**
     * Builds a single view from the extras, checking the image URL, then raw HTML, then the open
     * URL. If none is present, the returned DetailPage wraps null.
     */
    private fun createViewFromBundle(extras: Bundle): FlipPage {
        var view: View? = null

        if (extras.containsKey("detail_image_url")) {
            // Swipe-back is off for image views; a single tap closes the screen with a fade.
            swipeBackEnabled = false
            imageUrl = extras.getString("detail_image_url")
            val imageView = ImageDetailView(this, imageUrl)
            view = imageView
            imageView.setOnSingleTapListener { finish() }
            finishWithFade = true

        } else if (extras.containsKey("flipmag_show_html")) {
            webDetailView = WebDetailView(this, true, createPageCallbacks(this))
            view = webDetailView
            val html = extras.getString("flipmag_show_html")
            // The HTML string is loaded as data with type text/html and utf-8 encoding.
            webDetailView!!.webView.loadData(html, "text/html", "utf-8")

        } else if (extras.containsKey("detail_open_url")) {
            // The second argument is false when extra_referring_ad_id is present.
            webDetailView = WebDetailView(this, !extras.containsKey("extra_referring_ad_id"),
                    createPageCallbacks(this))
            view = webDetailView

            val url = extras.getString("detail_open_url")
            // One extra, default true, sets both wide viewport and overview mode.
            val useWideViewport = extras.getBoolean("use_wide_viewport", true)
            webDetailView!!.webView.settings.setUseWideViewPort(useWideViewport)
            webDetailView!!.webView.settings.setLoadWithOverviewMode(useWideViewport)
            webDetailView!!.loadUrl(url)
        }

        return DetailPage(view)
    }

    /**
     * Lets the web page switch the toolbar between URL actions and item actions. URL actions
     * inflate the url_actions menu with a WebMenuActionListener; item actions reuse
     * configureToolbar.
     */
    private fun createPageCallbacks(activity: DetailActivity): WebPageHelper.PageCallbacks {
        return object : WebPageHelper.PageCallbacks {
            override fun onShowUrlActions() {
                val toolbar = activity.findViewById<FLToolbar>(R.id.toolbar)
                // These callbacks are passed only to WebDetailView constructors, and each of those
                // views is stored in webDetailView.
                val webDetailView = activity.webDetailView!!

                toolbar.menu.clear()
                val baseActivity = ActivityUtils.findActivity(toolbar.context)!!
                baseActivity.menuInflater.inflate(R.menu.url_actions, toolbar.menu)
                toolbar.setOnMenuItemClickListener(FLToolbar.WebMenuActionListener(toolbar, webDetailView, "detail"))
                toolbar.refreshMenu()
            }

            override fun onShowItemActions() {
                configureToolbar(activity.webDetailView, activity.currentItem, activity)
            }
        }
    }

    /**
     * The item id is saved only when a pager exists. The item's JSON is saved whenever there is a
     * current item, and onCreate falls back to it when the section lookup fails.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (flipView != null && currentItem != null && currentItem!!.id != null) {
            outState.putString("extra_current_item", currentItem!!.id)
        }
        if (currentItem != null) {
            outState.putString("state_item_json", Json.toJson(currentItem))
        }
    }

    /**
     * Maps an item to a page by kind, checked in this order: magazine source with access, image,
     * video, AMP, RSS text with a base URL, and finally web. Returns null for a null item, and
     * when the RSS branch hands the URL off and finishes.
     */
    internal fun createDetailView(item: FeedItem?): FlipPage? {
        if (item == null) {
            return null
        }
        val page: FlipPage

        //verify if metering is needed
        val type = MeteringHelper.getAccessType(this, item)

        when {
            (item.sourceMagazineURL != null) && type !== MeteringHelper.AccessType.NONE -> {
                // Partner id from the section's meta, or null when there is no section.
                val magazineAPIKey = section?.let {
                    it.getMeta().partnerId
                }
                page = FlipmagDetailView(this, item, magazineAPIKey)
                isFlipmagView = true
            }
            item.isImage() -> {
                swipeBackEnabled = false
                val imageDetailView = ImageDetailView(this, section, item)
                imageDetailView.setOnSingleTapListener { finish() }

                page = DetailPage(imageDetailView)
                finishWithFade = true
            }
            item.isVideo() -> {
                val videoDetailView = View.inflate(this, R.layout.detail_item_video, null) as VideoDetailView
                videoDetailView.setItem(item)
                page = DetailPage(videoDetailView)
            }
            item.isAMP() -> {
                webDetailView = WebDetailView(this, item, createPageCallbacks(this))
                page = DetailPage(webDetailView)
            }
            item.rssText != null && item.rssBaseURL != null -> {
                // RSS items render in the app only if a template URL is set, either in the
                // override_rss_html pref or in the config default. Otherwise the source opens in
                // another app, or through ArticleIntents when nothing resolves the intent, and
                // this activity ends.
                val override = prefs.getString("override_rss_html", ConfigHolder.getConfig().feedTemplateHTMLURLString)
                if (override != null) {
                    page = DetailPage(RssDetailView(this, item))
                } else {
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL))
                    if (ActivityUtils.canResolve(this, browserIntent)) {
                        startActivity(browserIntent)
                    } else {
                        ArticleIntents.openUrl(this, section, item.sourceURL, "detail")
                    }
                    finish()
                    return null
                }
            }
            else -> {
                webDetailView = WebDetailView(this, item, createPageCallbacks(this))
                page = DetailPage(webDetailView)
            }
        }

        // Items opened from the briefing close after five edge reports in a row from the web view:
        // sliding down when at the top (scrollY 0), up otherwise. Any report that is not at an
        // edge resets the count. For example, four edge hits followed by a normal scroll start
        // over from 0.
        if (openedFromBriefing && webDetailView != null) {
            webDetailView!!.webView.scrollListener = object : FLWebView.ScrollListener {
                private var edgeHits = 0
                override fun onScrollEdge(scrollY: Int, atEdge: Boolean) {
                    if (atEdge) {
                        edgeHits++
                        if (edgeHits >= 5) {
                            finishWithTransition(scrollY == 0)
                            return
                        }
                    } else {
                        edgeHits = 0
                    }
                }
            }
        }

        return page
    }

    /**
     * The exit animation is set after finish: a slide to the bottom for a downward swipe, to the
     * top otherwise.
     */
    private fun finishWithTransition(swipedDown: Boolean) {
        finish()
        if (swipedDown) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom)
            return
        }
        overridePendingTransition(R.anim.stay, R.anim.slide_out_to_top)
    }

    /**
     * Page view at the pager's current index, or null when there is no pager or the index is past
     * the last page.
     */
    private fun getCurrentPageView(): View? {
        if (flipView != null && flipView!!.currentViewIndex < flipView!!.numberOfPages) {
            return flipView!!.getPageView(flipView!!.currentViewIndex)
        }
        return null
    }

    /**
     * Subscribing first tries the service's subscribeWebLink through the URL handler. If the
     * handler does not take it, or for sign-in, ServiceLoginActivity starts with the service id
     * and nav source, the exit path is recorded on the metering view, and this screen closes.
     */
    internal fun showLoginOrSubscribe(meteringView: MeteringView, serviceId: String?, isSubscribe: Boolean) {
        val navFrom = meteringView.viewType.toString()
        val service = if (isSubscribe) FlipboardManager.instance.getConfigService(serviceId) else null

        val handled = if (isSubscribe && service != null && !TextUtils.isEmpty(service.subscribeWebLink)) {
            FlipboardUrlHandler.handleUrl(this, Uri.parse(service.subscribeWebLink), navFrom, null)
        } else {
            false
        }

        if (!handled) {
            val loginIntent = Intent(this, ServiceLoginActivity::class.java)
            loginIntent.putExtra("service", serviceId)
            loginIntent.putExtra("extra_nav_from", navFrom)

            if (isSubscribe) {
                loginIntent.putExtra("subscribe", true)
                meteringView.setExitPath(MeteringHelper.ExitPath.subscribe)
            } else {
                meteringView.setExitPath(MeteringHelper.ExitPath.signIn)
            }
            loginIntent.putExtra("extra_usage_login_opened_from", navFrom)

            this@DetailActivity.startActivity(loginIntent)
            finish()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateForConfiguration()
    }

    /**
     * Ends the ad session, logs the item-viewed event with time and flips, resets the counters,
     * and blanks the web view.
     */
    public override fun onDestroy() {
        super.onDestroy()

        if (adManager != null) {
            // This is the same call updateAds makes before it replaces a manager.
            adManager!!.recordAdResult(-1, false)
        }

        // The page view is used only if the index is in range. Otherwise it is null and totalPages
        // becomes 0.
        val detailView = if (flipView != null)
            flipView!!.let {
                val index = flipView!!.currentViewIndex
                if (flipView!!.numberOfPages > index) flipView!!.getPageView(index) else null
            }
        else null

        currentItem?.let {
            val totalPages = (detailView as? FlipmagDetailView)?.pageCount ?: 0
            // Values above 43,200,000 ms (12 hours) or below zero are reported as non-fatal and
            // logged as 0, which logItemViewed then leaves out.
            if (timeSpentMillis > 43200000 || timeSpentMillis < 0) {
                CrashLogger.logNonFatal(IllegalStateException("time_spent on item_viewed event is too high/low to be accurate"),
                        "time_spent=$timeSpentMillis")
                timeSpentMillis = 0
            }
            logItemViewed(it, section, reachedLastPage, pagesFlipped, totalPages, timeSpentMillis, navFrom)

            // The counters reset as if a new viewing session started.
            reachedLastPage = false
            pagesFlipped = 1
            timeSpentMillis = 0
            resumeTimeMillis = SystemClock.elapsedRealtime()
        }
        // Replaces the page with a blank one.
        if (webDetailView != null && webDetailView!!.webView != null) {
            webDetailView!!.webView.loadUrl("about:blank")
        }
    }

    /**
     * Publishes the time spent in the section, returns pages_since_last_ad with result code 3,
     * then finishes, fading out when finishWithFade is set.
     */
    override fun finish() {
        val result = Intent()
        when {
            section != null -> {
                // report how long someone spends in the section
                var totalTimeSpent = timeSpentMs
                // The running interval is added only when resumedAtMs is positive.
                if (resumedAtMs > 0) {
                    // For example, timeSpentMs 5000 and a resume 2000 ms ago give 7000.
                    totalTimeSpent += System.currentTimeMillis() - resumedAtMs
                }
                SectionViewState.sectionEventBus.publish(ItemTimeEvent(section!!.sectionInfo.remoteid, totalTimeSpent))
            }
        }
        result.putExtra("pages_since_last_ad", pagesSinceLastAd)
        setResult(3, result)
        super.finish()

        if (finishWithFade) {
            overridePendingTransition(0, R.anim.fade_out)
        }
    }

    /**
     * Prefers the item's source URL and falls back to the base class.
     */
    override fun getCurrentUrl(): String? {
        if (currentItem != null && currentItem!!.sourceURL != null) {
            return currentItem!!.sourceURL
        }
        return super.getCurrentUrl()
    }

    /**
     * On tablets with a pager, a two-finger pinch scales the content down and closes the item when
     * released near or below the starting spread. Otherwise swipe-back is allowed only when the
     * web view is scrolled fully left or more than one finger is down. The briefing flipmag swipes
     * are checked next, then the event goes to the base class, where an IllegalArgumentException
     * is caught and logged.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (FlipboardManager.instance.isTablet && !hasSingleDetailView) {
            // Resets on ACTION_DOWN and otherwise keeps the maximum.
            maxPointerCount = if (ev.action == MotionEvent.ACTION_DOWN) ev.pointerCount else Math.max(ev.pointerCount, maxPointerCount)
            val action = ev.action
            if (ev.pointerCount == 2) {
                val distanceX = Math.abs(ev.getX(0) - ev.getX(1))
                val distanceY = Math.abs(ev.getY(0) - ev.getY(1))
                val distance = Math.sqrt(Math.pow(distanceX.toDouble(), 2.0) + Math.pow(distanceY.toDouble(), 2.0))

                val wrapper = getRootContentView() as ViewGroup?
                if (wrapper == null || wrapper.childCount == 0) {
                    return false
                }
                val child = wrapper.getChildAt(0)

                if (pinchDistance > 0) {
                    // Scale is the current spread over the starting spread, capped at 1 so the
                    // view only shrinks. For example, 300px apart after starting at 400px scales
                    // it to 0.75.
                    val scale = Math.min(1.0f, (distance / pinchDistance).toFloat())
                    child.scaleX = scale
                    child.scaleY = scale
                }
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN) {
                    pinchDistance = distance
                }

                // A release closes when the spread is at most 1.1 times the start. For example,
                // starting at 400px, ending at 430px closes, while ending at 450px clears the
                // baseline.
                if (action == MotionEvent.ACTION_UP || (action and MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                    if (pinchDistance > 0 && distance <= pinchDistance * 1.1 && maxPointerCount == 2) {
                        // Inside the app the screen fades out; otherwise closeDetail is used.
                        if (openedInApp) {
                            finishWithFade = true
                            finish()
                        } else {
                            closeDetail()
                        }
                        return true
                    }
                    pinchDistance = 0.0
                }
            }
        } else if (webDetailView != null) {
            swipeBackEnabled = webDetailView!!.webView == null || webDetailView!!.webView.scrollX == 0 || ev.pointerCount > 1
        }

        // For flipmag items from the briefing, a downward drag past swipeDownThreshold on the
        // first page, or an upward drag past swipeUpThreshold on the last page, closes with a
        // matching slide.
        if (openedFromBriefing && isFlipmagView && detailView is FlipmagDetailView) {
            val flipmagDetailView = detailView as FlipmagDetailView
            if (ev.action == MotionEvent.ACTION_DOWN) {
                touchStartY = ev.y
            } else {
                if (flipmagDetailView.currentPage == 0 && ev.y - touchStartY > swipeDownThreshold) {
                    finishWithTransition(true)
                } else if (flipmagDetailView.currentPage == flipmagDetailView.pageCount - 1 && touchStartY - ev.y > swipeUpThreshold) {
                    finishWithTransition(false) // swiping up
                }
            }
        }

        return try {
            super.dispatchTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            Log.mainLog.errorThrowable(e)
            false
        }
    }

    override fun startActivity(intent: Intent) {
        if (intent.action != null && (intent.action == Intent.ACTION_VIEW &&
                intent.categories != null &&
                intent.categories.contains(Intent.CATEGORY_BROWSABLE) &&
                intent.dataString != null &&
                intent.dataString.contains("flipmag://"))) {
            return
        }
        super.startActivity(intent)
    }

    override val pageName: String get() {
        return "item"
    }

    /**
     * At most one item: the current one, or an empty list.
     */
    override fun getFeedItems(): List<FeedItem>? {
        return listOfNotNull(currentItem)
    }

    /**
     * Flipmags follow the base orientation rule, except on one manufacturer and model pair, which
     * is locked to portrait. All other views follow the user's orientation setting.
     */
    override fun applyOrientation() {
        if (isFlipmagView) {
            val manufacturer = Build.MANUFACTURER
            val model = Build.MODEL
            if (manufacturer.toLowerCase().contains("amazon") && model.toLowerCase() == "kftt") {
                // Open Flipmags in portrait orientation
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                return
            }
            super.applyOrientation()
            return
        }
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    fun onCloseCornerPressed(v: View) {
        closeDetail()
    }

    /**
     * Trackball events are consumed and ignored.
     */
    override fun dispatchTrackballEvent(event: MotionEvent): Boolean {
        return true
    }

    override fun onTrackballEvent(event: MotionEvent): Boolean {
        return true
    }

    /**
     * Ignored while a login or user sync is running. Images open as a new detail screen with
     * request code 101, and videos open through VideoLauncher.
     */
    fun onDetailImageClicked(v: View) {
        if (FlipboardManager.instance.isLoginInProgress()
                || FlipboardManager.instance.user.syncInProgress) {
            return
        }
        if (v.tag is FeedItem) {
            val item = v.tag as FeedItem
            if (item.isImage()) {
                val intent = ArticleIntents.newIntentForArticle(this, item.id, section!!.sectionInfo.remoteid, true, "detail")
                startActivityForResult(intent, 101)
                return
            }
            if (item.isVideo()) {
                VideoLauncher.openVideoItem(this, section!!.sectionInfo.remoteid, null, item, null, "detail", false)
            }
        }
    }

    /**
     * Adds the visible interval to timeSpentMillis. A metered screen whose current pager page is a
     * RoadBlock is closed.
     */
    override fun onPause() {
        super.onPause()
        timeSpentMillis += SystemClock.elapsedRealtime() - resumeTimeMillis
        if (flipView != null
                && flipView!!.numberOfPages > 0
                && (meteringRequired || roadblockNeeded)
                && flipView!!.getPageView(flipView!!.currentViewIndex) is RoadBlock) {
            this.finish()
        }
    }

    /**
     * Restarts the visible-time clock and, on the computation scheduler, makes sure an ad manager
     * exists without forcing a new one.
     */
    override fun onResume() {
        super.onResume()

        resumeTimeMillis = SystemClock.elapsedRealtime()
        val currentViewIndex = if (flipView != null) flipView!!.currentViewIndex else 0
        Observable.just(null as Any?)
                .bindTo(this)
                .observeOn(Schedulers.computation())
                .doOnNext { updateAds(currentViewIndex, false) }
                .subscribe()
    }

    /**
     * Back first steps back in a web view's history, for the lone page or the current pager page.
     * Next it removes the top fragment found by its back-stack entry name and pops the stack, and
     * only then falls back to the default behavior.
     */
    override fun onBackPressed() {
        if (hasSingleDetailView && detailView != null && detailView!!.view is WebDetailView) {
            if ((detailView!!.view as WebDetailView).goBack()) {
                // Allow the webview to go backwards instead.
                return
            }
        } else if (getCurrentPageView() is WebDetailView && (getCurrentPageView() as WebDetailView).goBack()) {
            return
        }

        if (supportFragmentManager.backStackEntryCount > 0) {
            val entry = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1)
            val fragment = supportFragmentManager.findFragmentByTag(entry.name)
            if (fragment != null) {
                supportFragmentManager.beginTransaction().remove(fragment).commit()
                supportFragmentManager.popBackStack()
                return
            }
        }

        super.onBackPressed()
    }

    /**
     * Creates the ad manager once, or with forceRefresh replaces it after reporting on the old
     * one. Ads are requested only when a manager was just created. It then reports the current
     * flipmag page as shown and copies pagesSinceLastAd back.
     */
    internal fun updateAds(currentViewIndex: Int, forceRefresh: Boolean) {
        val currentItem = this.currentItem
        val flipView = this.flipView
        if (currentItem != null && flipView != null) {
            var shouldRequestAds = true
            if (adManager != null) {
                if (forceRefresh) {
                    synchronized(adLock) {
                        adManager!!.recordAdResult(-1, false)
                        adManager = FLAdManager.create(section!!.sectionInfo.remoteid, currentItem, adSizeProvider, adReceivedCallback)
                    }
                } else {
                    shouldRequestAds = false
                }
            } else {
                // adManager is checked again under the lock, since another call may have created
                // it after the first check.
                synchronized(adLock) {
                    if (adManager == null) {
                        adManager = FLAdManager.create(section!!.sectionInfo.remoteid, currentItem, adSizeProvider, adReceivedCallback)
                    } else {
                        shouldRequestAds = false
                    }
                }
            }

            if (shouldRequestAds) {
                adManager!!.requestAds(currentViewIndex, pagesSinceLastAd, ItemHelper.isSponsored(currentItem))
            }

            val detailView = (flipView.currentView.child as? FlipmagDetailView)
            detailView?.let {
                val currentPage = it.currentPage
                val ad = pageAds.get(currentPage)
                adManager!!.onPageShown(currentPage, ad, 0, ItemHelper.isSponsored(currentItem))
                pagesSinceLastAd = adManager!!.pagesSinceLastAd
            }
        }
    }


    companion object {
        private val detailLog = Log.get("detail-tab")

        @JvmStatic
        fun onLogoClicked() {}

        /**
         * Builds and submits an item-viewed usage event. It adds the method for posts, success 1
         * when the last page was reached, and the flip count and nav source always. Time spent is
         * added only when positive and the page count only when above 0. A null item logs nothing.
         */
        @JvmStatic
        fun logItemViewed(item: FeedItem?, section: Section?, reachedLastPage: Boolean, pagesFlipped: Int, totalPages: Int, timeSpentMillis: Long, navFrom: String?) {
            if (item != null) {
                //log item viewed
                val itemViewedEvent = UsageEvents.createItemUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.viewed, section, item, null)
                if (item.isPost()) {
                    itemViewedEvent.set(UsageEvent.CommonEventData.method, UsageEvents.getMethod(item))
                }
                if (reachedLastPage) {
                    itemViewedEvent.set(UsageEvent.CommonEventData.success, 1)
                }
                itemViewedEvent.set(UsageEvent.CommonEventData.flip_count, pagesFlipped).set(UsageEvent.CommonEventData.nav_from, navFrom)
                if (timeSpentMillis > 0L) {
                    itemViewedEvent.set(UsageEvent.CommonEventData.time_spent, timeSpentMillis)
                }
                if (totalPages > 0) {
                    itemViewedEvent.set(UsageEvent.CommonEventData.page_num, totalPages)
                }
                itemViewedEvent.submit(true)
            }
        }

        /**
         * Submits an enter usage event with the method for posts and the topic tag as target. It
         * then logs view_item to analytics with the id and source, plus the title and type when
         * present.
         */
        @JvmStatic
        fun logItemEntered(item: FeedItem?, section: Section?, navFrom: String?) {
            if (item != null) {
                val itemEnterEvent = UsageEvents.createItemUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, null)
                if (item.isPost()) {
                    itemEnterEvent.set(UsageEvent.CommonEventData.method, UsageEvents.getMethod(item))
                }
                val topicSectionLink = item.topicSectionLink
                val targetId = if (topicSectionLink != null) topicSectionLink.topicTag else null
                itemEnterEvent.set(UsageEvent.CommonEventData.target_id, targetId)
                itemEnterEvent.set(UsageEvent.CommonEventData.nav_from, navFrom).submit(true)

                val params = Bundle()
                params.putString("item_id", item.id)
                params.putString("source", navFrom)
                if (item.title != null) {
                    params.putString("item_name", item.title)
                }
                if (item.type != null) {
                    params.putString("content_type", item.type)
                }
                FlipboardManager.instance.getAnalytics().logEvent("view_item", params)
            }
        }

        /**
         * If the view has a social bar and the item has an id, the bar is filled in for the item,
         * or for the album that contains it, and the method returns. Otherwise the view's toolbar
         * is set up for feedItem or, when there is none, for imageUrl with a save action.
         */
        @JvmStatic
        fun configureToolbar(view: View?, item: FeedItem?, detailActivity: DetailActivity) {
            if (item != null && item.id != null && view!!.findViewById<View>(R.id.social_bar) != null) {

                val socialBarTablet = view.findViewById<SocialBarTablet>(R.id.social_bar)
                socialBarTablet.visibility = View.VISIBLE

                val section: Section = detailActivity.section!!
                val itemId = item.id

                // look for an album that contains this item
                section.ensureItemsLoaded()
                // Scans the section's items in order for the first album whose children include
                // this id.
                val albumItem: FeedItem? = section.items.asSequence()
                        .filter { candidate -> candidate.isAlbum() }
                        .filter { album -> album.items?.any { child -> child.id == itemId } == true }
                        .firstOrNull()

                val openedFromBriefing = detailActivity.intent.getBooleanExtra("opened_from_briefing", false)

                val displayItem = if (albumItem != null && albumItem.isAlbum()) albumItem else item

                val tabletSection = detailActivity.section
                // A usage page is required unless the item was opened from the briefing or the
                // activity is in the briefing.
                val usagePageRequired = !openedFromBriefing && !detailActivity.isInBriefing

                socialBarTablet.item = displayItem
                socialBarTablet.primaryItem = displayItem.primaryItem.findOriginal()
                socialBarTablet.section = tabletSection

                // Items without social context and not from Google Reader use the default service
                // config; the rest use their primary item's service.
                if (!displayItem.hasSocialContext() && !displayItem.isGoogleReaderItem()) {
                    socialBarTablet.service = FlipboardManager.instance.getConfigService("flipboard")
                } else {
                    socialBarTablet.service = FlipboardManager.instance.getConfigService(socialBarTablet.primaryItem.service)
                }

                // The social bar observes both the primary item and its original.
                socialBarTablet.primaryItem.addObserver(socialBarTablet)

                socialBarTablet.originalItem = socialBarTablet.primaryItem.findOriginal().apply {
                    addObserver(socialBarTablet)
                }

                socialBarTablet.initViews(socialBarTablet)
                socialBarTablet.toolbar = socialBarTablet.findViewById(R.id.toolbar)
                socialBarTablet.toolbar.setupNavigation(false, false, null)
                socialBarTablet.toolbar.setItem(socialBarTablet.section, socialBarTablet.primaryItem, true, socialBarTablet.item, "detail", usagePageRequired)

                if (detailActivity.launchedBySStream && detailActivity.originSection != null) {
                    val originSection = detailActivity.originSection!!
                    val navFrom = detailActivity.navFrom
                    var buttonTitle = detailActivity.originButtonTitle
                    val backToFlipboard = socialBarTablet.findViewById<Button>(R.id.back_to_flipboard_button)
                    backToFlipboard.visibility = View.VISIBLE
                    // The button title falls back to the origin section's title.
                    if (buttonTitle == null) {
                        buttonTitle = originSection.getTitle()
                    }
                    if (buttonTitle != null) {
                        backToFlipboard.text = buttonTitle
                    } else {
                        backToFlipboard.text = originSection.getTitle()
                    }
                    val originClicked = SocialBarTablet.OriginClickListener(socialBarTablet, originSection, navFrom)
                    backToFlipboard.setOnClickListener(originClicked)
                }
                return
            }
            if (view!!.findViewById<View>(R.id.toolbar) != null) {
                val toolbar = view.findViewById<FLToolbar>(R.id.toolbar)
                val menu = toolbar.menu
                // feedItem gives a full item toolbar. With no item but an imageUrl, only a
                // save-image entry is added, which saves a synthetic image item built from that
                // URL.
                if (detailActivity.feedItem != null) {
                    if (detailActivity.feedItem != null) {
                        val primaryItem = detailActivity.feedItem!!.primaryItem
                        val openedFromBriefing = detailActivity.intent.getBooleanExtra("opened_from_briefing", false)
                        toolbar.setItem(detailActivity.section, detailActivity.feedItem, primaryItem.canReply, detailActivity.feedItem, "detail", !openedFromBriefing && !detailActivity.isInBriefing)
                    }
                    toolbar.refreshMenu()

                } else if (detailActivity.imageUrl != null) {
                    menu.add(0, FLToolbar.SAVE_IMAGE_ITEM_ID, 0, R.string.save_image_to_device)
                    toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                        override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                            if (menuItem.itemId == FLToolbar.SAVE_IMAGE_ITEM_ID) {
                                val imageItem = FeedItem("synthetic-client-unknown-item-type")
                                imageItem.image = Image(null, null, detailActivity.imageUrl, null, null, 0, 0, null, null, null, true)
                                imageItem.sourceURL = detailActivity.imageUrl
                                ImageSaver.save(detailActivity, imageItem, detailActivity.section)
                                return true
                            }
                            return false
                        }
                    })
                }

                // The nav source is passed only while in the briefing.
                val navFrom: String? = if (detailActivity.isInBriefing) detailActivity.navFrom else null
                toolbar.setupNavigation(true, !detailActivity.openedInApp, navFrom)

                // SStream launches get a button at index 0 showing the origin title, auto-sized
                // between 11 and 14sp. Both the button and the navigation icon switch back to the
                // origin section, and any logo view is removed.
                if (detailActivity.launchedBySStream && detailActivity.originSection != null) {
                    val originSection = detailActivity.originSection!!
                    val originNavFrom = detailActivity.navFrom
                    val buttonTitle = detailActivity.originButtonTitle
                    val layoutRes = if (toolbar.inverted) R.layout.actionbar_home_button_sstream_inverted else R.layout.actionbar_home_button_sstream

                    val baseActivity = ActivityUtils.findActivity(toolbar.context)!!
                    val inflater = baseActivity.layoutInflater
                    val btn = inflater.inflate(layoutRes, toolbar, false) as Button
                    btn.maxLines = 1
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(btn, 11, 14, 1, TypedValue.COMPLEX_UNIT_SP)

                    btn.text = if (buttonTitle == null) originSection.getTitle() else buttonTitle
                    btn.setPadding(btn.paddingLeft, 0, btn.paddingRight, 0)
                    toolbar.addView(btn, 0, Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.START))
                    val originClicked = FLToolbar.SwitchAppClickListener(toolbar, originSection, originNavFrom)
                    btn.setOnClickListener(originClicked)
                    toolbar.setNavigationOnClickListener(originClicked)
                    if (toolbar.hasLogoView()) {
                        toolbar.removeView(toolbar.logoView)
                        toolbar.logoView = null
                    }
                }
            }
        }
    }
}
