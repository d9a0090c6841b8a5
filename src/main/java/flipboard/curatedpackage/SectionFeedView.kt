/*
 * Builds the screen for one section's feed. A black vertical container holds an action bar above a
 * SectionContentView, whose RecyclerView is driven by a CuratedPackageAdapter. Without a feed
 * config the bar is the plain share/flip variant; with one, it is a header with a masthead logo or
 * title, a section switcher and a follow button. Section item events feed the adapter: a full load
 * start clears the rows, and each added item is appended, with a header cover put first when a
 * feed config exists. At end of feed, load finish adds a spacer. Usage goes into one
 * SectionViewUsageTracker: rows seen at scroll idle and load finish, item clicks and time events
 * add to it, and an app stop sends it. The initial refresh is requested last, after every
 * subscription is in place.
 */
package flipboard.curatedpackage

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.SectionContentView
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.ItemTimeEvent
import flipboard.gui.section.SectionContentGuidePresenter
import flipboard.gui.section.SectionItemActions
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionViewState
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.AuthorCore
import flipboard.model.FeedItem
import flipboard.model.ItemCore
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ForegroundTracker
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.util.AccountErrorHelper
import flipboard.util.ActivityUtil
import flipboard.util.ImageManager
import flipboard.util.bindTo
import rx.functions.Action1
import rx.functions.Func1

/** Shows a feed of items. */
class SectionFeedView(activity: FlipboardActivity, section: Section, var navFrom: String) {

    /**
     * Share, item click and section link click set this to true; nothing in this class resets it.
     */
    var hasInteracted = false
    /** When set, the next pause of the screen ends the usage session instead of pausing it. */
    var endOnPause = false
    val section = section
    /**
     * Holds this screen's usage: item click count, time spent, viewed items and whether the end
     * spacer was reached; it is sent when the app stops while usage is active.
     */
    val sectionState = SectionViewUsageTracker(true)

    /**
     * A single listener serves both the adapter's rows and the action bar buttons; every action
     * reports "layout" as where the user came from.
     */
    private val actionListener = object : SectionActionListener {
        override fun onShare() {
            hasInteracted = true
            ActivityUtil.shareSection(activity, section, "layout")
        }

        // Unlike share and click, opening the overflow menu does not count as an interaction.
        override fun onOverflow(item: FeedItem, overflowButton: View, itemView: View) {
            SectionItemActions.showItemMenu(activity, overflowButton, item, section, itemView, rootView, R.color.true_black, true)
        }

        override fun onItemClick(item: ValidItem<FeedItem>, itemView: View) {
            hasInteracted = true
            // Adds one to the tracker's current count, e.g. 3 becomes 4.
            sectionState.setItemClickCount(sectionState.usage.itemClickCount + 1)
            ItemOpener.openItem(item, section, 0, activity, false, itemView, "layout")
        }

        override fun onFlip() {
            ActivityUtil.flipSection(activity, section, "layout", R.color.true_black)
        }

        // The follow action asks for more of the section; any new items reach the adapter through
        // the section's item event subscription in init.
        override fun onFollow() {
            FeedUpdater.loadMore(section)
        }

        override fun onSectionLinkClick(link: ValidSectionLink) {
            hasInteracted = true
            SectionLauncher.Factory.forValidSectionLink(link, null, null)
                    .launch(activity, "layout")
        }

        // Hands the URL to whatever app handles ACTION_VIEW for it.
        override fun onUrlClick(url: String) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
        }
    }

    /**
     * May be null; null selects the legacy action bar and turns off the header cover logic for the
     * first item.
     */
    private val feedConfig = section.getNglFeedConfig()
    /**
     * This same manager is given to the adapter and then set on the RecyclerView in init.
     */
    private val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, /* reverseLayout= */ false)

    val adapter = CuratedPackageAdapter(layoutManager, actionListener, feedConfig)
    private val contentView = SectionContentView(activity)
    /**
     * Both views are assigned in init; rootView is either this container or a tablet letterbox
     * around it.
     */
    private val container: LinearLayout
    val rootView: View

    init {
        container = LinearLayout(activity).apply {
            setBackgroundColor(activity.getColorCompat(R.color.true_black))
            orientation = LinearLayout.VERTICAL

            // The feed config chooses the bar layout: the plain bar with share and flip buttons,
            // or the header bar with title, switcher and follow button.
            val actionBar = if (feedConfig == null) {
                // Inflated with no parent; the layout params come from the addView call after both
                // branches.
                LayoutInflater.from(/* context= */ this.context)
                        .inflate(R.layout.package_action_bar, /* parent= */ null).apply {
                            findViewById<View>(R.id.package_action_bar_share_button).setOnClickListener { actionListener.onShare() }
                            findViewById<View>(R.id.package_action_bar_flip_button).setOnClickListener { actionListener.onFlip() }
                        }
            } else {
                LayoutInflater.from(/* context= */ this.context)
                        .inflate(R.layout.package_action_bar_ngl, /* parent= */ null).apply header@{
                            findViewById<View>(R.id.package_action_bar_title).apply title@{
                                val titleTextView = findViewById<TextView>(R.id.header_title)
                                val titleImageView = findViewById<FLMediaView>(R.id.header_title_image)
                                val mastheadLogoLight = section.getMeta().mastheadLogoLight
                                // A masthead logo with a valid URL replaces the title text;
                                // otherwise the feed title is shown in white.
                                if (mastheadLogoLight != null && mastheadLogoLight.hasValidUrl()) {
                                    titleTextView.visibility = View.GONE
                                    titleImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                                    ImageManager.createBuilder(titleImageView.context)
                                            .load(mastheadLogoLight)
                                            .into(titleImageView)
                                    titleImageView.visibility = View.VISIBLE
                                } else {
                                    titleTextView.text = section.getFeedTitle()
                                    titleTextView.setTextColor(titleTextView.context.getColorCompat(R.color.text_white))
                                    titleTextView.visibility = View.VISIBLE
                                    titleImageView.visibility = View.GONE
                                }

                                val dropArrow = findViewById<ImageView>(R.id.header_drop_arrow)
                                // Tints the drop arrow white to match the white title on the black
                                // bar.
                                dropArrow.colorFilter = ColorUtils.colorToFilter(Color.WHITE)

                                // Tapping anywhere on the title area opens the fast section
                                // switcher.
                                setOnClickListener {
                                    SectionContentGuidePresenter(activity, section).showFastSectionSwitcher()
                                }
                            }

                            findViewById<FollowButton>(R.id.package_action_bar_follow_button).apply {
                                // Inverted styling is used because the bar sits on a black
                                // background.
                                setInverted(true)
                                setSection(section)
                            }
                        }
            }

            // Both bar layouts must contain this back button id, because the lookup runs after
            // either branch; the button finishes the activity.
            actionBar.findViewById<View>(R.id.package_action_bar_back_button).setOnClickListener { activity.finish() }
            // The bar takes a fixed height from resources and the content view takes the rest of
            // the column.
            addView(actionBar, LinearLayout.LayoutParams.MATCH_PARENT, activity.resources.getDimensionPixelSize(R.dimen.package_action_bar_height))
            addView(contentView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }

        // On tablets the column is limited to a maximum width and centered, and the letterbox
        // color fills the sides.
        rootView = if (FlipboardManager.instance.isTablet) {
            FrameLayout(activity).apply {
                setBackgroundColor(activity.getColorCompat(R.color.package_letterbox_background))
                addView(container, FrameLayout.LayoutParams(activity.resources.getDimensionPixelSize(R.dimen.package_max_width), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            }
        } else {
            container
        }

        val recyclerView = contentView.recyclerView.apply {
            layoutManager = this@SectionFeedView.layoutManager
            adapter = this@SectionFeedView.adapter

            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Visible rows are reported only when scrolling stops, not on every scrolled
                    // frame.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        this@SectionFeedView.updateItems(this@SectionFeedView.adapter.getVisibleItems())
                    }
                }
            })
        }

        // When the app stops with an active session, usage is sent and navFrom becomes
        // "background", so usage sent later is credited to a return from the background. This
        // subscription is bound to the recycler view.
        ForegroundTracker.observeEvents()
                .filter(AppStateEventFilter)
                .doOnNext(object : Action1<ForegroundTracker.ForegroundEvent> {
                    override fun call(event: ForegroundTracker.ForegroundEvent?) {
                        if (sectionState.usage.isActive) {
                            sectionState.sendUsage(section, navFrom)
                            navFrom = "background"
                        }
                    }
                })
                .bindTo(recyclerView)
                .subscribe()

        // Item time events from the shared bus are kept only when their remote id matches this
        // section's, and their time spent is added to the total; e.g. 12 plus 5 gives 17.
        SectionViewState.sectionEventBus.events()
                .filter(object : Func1<Any, Boolean> {
                    override fun call(o: Any): Boolean {
                        val event = o as ItemTimeEvent
                        return event.remoteId == section.info.remoteid
                    }
                })
                .doOnNext(object : Action1<ItemTimeEvent> {
                    override fun call(event: ItemTimeEvent) {
                        sectionState.setItemTimeSpent(sectionState.usage.itemTimeSpent + event.timeSpent)
                    }
                })
                .bindTo(recyclerView)
                .subscribe()

        val swipeRefreshLayout = contentView.swipeRefreshLayout.apply {
            setColorSchemeResources(R.color.brand_red)
            // Pull-to-refresh requests a section refresh; the spinner is cleared when LoadFinished
            // or LoadFailed arrives.
            setOnRefreshListener {
                FeedUpdater.refreshSection(section, false)
            }
        }

        // Item events are moved to the main thread because every branch changes the adapter or
        // views; this subscription is bound to rootView.
        section.itemEventBus.events()
                .observeOnMainThread()
                .doOnNext(object : Action1<Section.ItemEvent> {
                    override fun call(event: Section.ItemEvent) {
                        when (event) {
                            is Section.ItemEvent.ItemAdded -> {
                                val item = event.item.toValidItem()
                                if (item != null) {
                                    // The size is taken before appending, so the insert
                                    // notification starts at the old end of the list.
                                    val size = adapter.items.size
                                    val addedCount: Int
                                    val config = adapter.feedConfig
                                    // The header values apply only to the first item after the
                                    // list is empty, as after the clear on a full load start.
                                    if (config != null && size == 0) {
                                        // The first item of the feed gets the header values from the feed config
                                        val headerImage = config.headerImageURL?.let { ValidImage.create(largeURL = it) }
                                        val headerAuthorLink = config.headerAuthorRemoteId?.let { ValidSectionLink(it) }
                                        val headerAuthorImage = config.headerAuthorAvatarURL?.let { ValidImage.create(it) }
                                        // A real cover item keeps its own fields, and each
                                        // non-null config header value overrides the matching one.
                                        if (item is SectionCoverItem<*>) {
                                            @Suppress("UNCHECKED_CAST")
                                            val coverItem = item as SectionCoverItem<FeedItem>
                                            val updatedCover = coverItem.copy(
                                                    image = headerImage ?: coverItem.image,
                                                    description = config.headerDescription ?: coverItem.description,
                                                    author = coverItem.author.copy(
                                                            config.headerAuthorName ?: coverItem.authorDisplayName,
                                                            headerAuthorLink ?: coverItem.authorSectionLink,
                                                            headerAuthorImage ?: coverItem.authorImage))
                                            // appendItems returns how many rows it added, and that
                                            // count drives the insert notification below.
                                            addedCount = adapter.appendItems(adapter.items, updatedCover)
                                        } else {
                                            // Any other first item gets a synthetic cover built
                                            // from the config, falling back to the section's
                                            // metadata field by field.
                                            val authorName = config.headerAuthorName ?: section.getMeta().authorDisplayName
                                            val legacyItem = FeedItem()
                                            legacyItem.type = ValidItem.TYPE_SECTION_COVER_SYNTHETIC
                                            legacyItem.authorDisplayName = authorName
                                            val core = ItemCore("synthetic-section-cover", legacyItem, null, null, "default", null)
                                            // A section with no feed title gets an empty title,
                                            // not null.
                                            val title = section.getFeedTitle() ?: ""
                                            val description = config.headerDescription ?: section.info.description
                                            val authorLink = headerAuthorLink
                                                    ?: section.getMeta().userid?.let { ValidSectionLink("flipboard/user%2F$it") }
                                            val authorImage = headerAuthorImage
                                                    ?: section.getMeta().authorImage?.toValidImage()
                                            val author = AuthorCore(authorName, authorLink, authorImage, section.getMeta().authorUsername)
                                            val syntheticCover = SectionCoverItem(core, title, headerImage, description, author)
                                            val coverCount = adapter.appendItems(adapter.items, syntheticCover)
                                            // The cover goes in first, then the item, and the two
                                            // counts are summed. For example, 1 + 1 gives an
                                            // insert of 2 rows at position 0.
                                            addedCount = adapter.appendItems(adapter.items, item) + coverCount
                                        }
                                    } else {
                                        addedCount = adapter.appendItems(adapter.items, item)
                                    }
                                    // A count of zero means nothing was appended, so no
                                    // notification is sent.
                                    if (addedCount > 0) {
                                        adapter.notifyItemRangeInserted(size, addedCount)
                                    }
                                }
                            }
                            is Section.ItemEvent.LoadFinished -> {
                                swipeRefreshLayout.isRefreshing = false
                                // The trim and the spacer happen only once the section reports the
                                // end of its feed.
                                if (section.endOfFeed) {
                                    val size = adapter.items.size
                                    val config = adapter.feedConfig
                                    // This trims the last item only when the config asks for it,
                                    // more than one row exists, and the last append was a single
                                    // item, not a franchise or a full reload.
                                    if (!adapter.needsRefresh && size > 1 && config != null && config.hideLastItemInFeed) {
                                        // For example, with 5 rows, index 4 is removed and the
                                        // spacer then takes index 4.
                                        val lastIndex = size - 1
                                        adapter.items.removeAt(lastIndex)
                                        adapter.notifyItemRemoved(lastIndex)
                                    }
                                    // The spacer marks the end; when updateItems sees it among the
                                    // visible rows, the session is flagged as having reached the
                                    // end.
                                    adapter.items.add(SpacerItem())
                                    // The spacer's position is read after the add, so it is the
                                    // new last index.
                                    adapter.notifyItemInserted(adapter.items.size - 1)
                                }
                                // Visible rows are reported after each load, since a short feed
                                // may never be scrolled.
                                updateItems(adapter.getVisibleItems())
                            }
                            is Section.ItemEvent.LoadFailed -> swipeRefreshLayout.isRefreshing = false
                            is Section.ItemEvent.LoadStarted -> {
                                // A full reload empties the list and sets needsRefresh. A load-more
                                // keeps the existing rows.
                                if (!event.isLoadMore) {
                                    // Clearing calls for a full data-set notification because
                                    // every old position is gone.
                                    adapter.items.clear()
                                    adapter.notifyDataSetChanged()
                                    adapter.needsRefresh = true
                                }
                            }
                        }
                    }
                })
                .bindTo(rootView)
                .subscribe(SubscriberAdapter())

        // An item hidden from the user's feeds leaves this one: a note tells why, and the feed
        // reloads from the server without it.
        FlipboardManager.instance.session.messageBus.events()
                .filter { section.items.contains(it.item) }
                .observeOnMainThread()
                .bindTo(rootView)
                .subscribe { message ->
                    AccountErrorHelper.showSnackbar(rootView, activity, message.textRes, 0)
                    // refreshSection's result sets the spinner: true shows it spinning until the
                    // next LoadFinished or LoadFailed.
                    swipeRefreshLayout.isRefreshing = FeedUpdater.refreshSection(section, false)
                }

        // Requests the first load only after all subscriptions above are set up.
        swipeRefreshLayout.isRefreshing = FeedUpdater.refreshSection(section, false)
    }

    /**
     * Called on scroll idle and after each load finish. Item rows are recorded as viewed through
     * their legacy item, a spacer flags the end as reached, and any other row type is ignored.
     */
    fun updateItems(visibleItems: List<PackageRow>) {
        for (itemBase in visibleItems) {
            when {
                itemBase is PackageItem<*> -> sectionState.trackItemViewed(section, itemBase.item.legacyItem, navFrom)
                itemBase is SpacerItem -> sectionState.usage.reachedEnd = true
            }
        }
    }

    /**
     * Implemented once by actionListener, which is passed to CuratedPackageAdapter and also wired
     * to the action bar's share, flip and back buttons.
     */
    interface SectionActionListener {
        fun onShare()
        fun onOverflow(item: FeedItem, overflowButton: View, itemView: View)
        fun onItemClick(item: ValidItem<FeedItem>, view: View)
        fun onSectionLinkClick(link: ValidSectionLink)
        fun onUrlClick(url: String)
        fun onFlip()
        fun onFollow()
    }
}
