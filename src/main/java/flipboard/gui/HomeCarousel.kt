/*
 * Shows the home screen's horizontal carousel of favorite sections and keeps it in step with the
 * user's favorites. The constructor inflates the layout, connects a BoardCarouselAdapter to a
 * HomeCarouselViewPager and restores the last shown section if the saved state is recent enough.
 * It also subscribes, for the activity's lifetime, to item actions, group magazine creation,
 * favorites updates, page changes and the activity returning to the foreground. Every favorites
 * reload goes through loadFavoriteSections, which picks the page to show afterwards. Topic taps
 * create or add a board, and showNewlyAddedSection scrolls to it after the next reload; a scroll
 * lock set for one onboarding state keeps the user in that flow until scrollToEnd's prompt is
 * answered.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.BoardActions
import flipboard.gui.board.BoardCarouselAdapter
import flipboard.gui.board.BoardsRecyclerView
import flipboard.gui.board.CarouselEndTracker
import flipboard.gui.board.HomeEditDialog
import flipboard.gui.board.MaxFavoritesDialog
import flipboard.gui.board.SectionEditor
import flipboard.gui.board.SlidingTitleLayout
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.dialog.LoadingDialog
import flipboard.gui.section.associateBoardWithMagazine
import flipboard.io.FavoritesRepository
import flipboard.model.TopicInfo
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.service.FeedUpdater
import flipboard.service.User
import flipboard.toolbox.ForegroundTracker
import flipboard.toolbox.Format
import flipboard.toolbox.events.ObservableGuard
import flipboard.toolbox.events.ResultSubscriber
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.AccountErrorHelper
import flipboard.util.AccountHelper
import flipboard.util.FirstLaunchHelper
import flipboard.util.DateFormatter
import flipboard.util.getOnboardingState
import flipboard.util.putIntPreference
import flipboard.util.bindTo
import rx.Observable
import java.util.concurrent.TimeUnit

/**
 * savedInstanceState, navType and navRemoteId are only read during construction; the navigation
 * they describe is applied later, from a posted runnable.
 */
class HomeCarousel(
        val activity: FlipboardActivity,
        savedInstanceState: Bundle?,
        navType: String?,
        navRemoteId: String?
) : ContentPage {

    /**
     * The root view is inflated once in init, so each call returns the same view.
     */
    override fun getView() = contentView
    override fun onEnter(navFrom: String?) {
        // Logs an enter event each time the page is entered, tagged with the screen it was reached
        // from.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "home_carousel")
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
    }

    override fun onLeave() {
    }

    /**
     * Returns true when the back press was handled. While scrolling is locked it never handles it.
     * Otherwise it first returns the current section's inner pager to its first item. Only when
     * that pager is already at item 0, or no page view exists, does it move the carousel itself
     * back to page 0. It returns false when both are already at 0.
     */
    fun handleBackPress(): Boolean {
        if (!scrollLocked) {
            val currentSectionPageView = carouselAdapter.getPageView(carouselAdapter.currentPosition)
            // The sections null check keeps this from reading an inner pager before any favorites
            // have been loaded.
            if (currentSectionPageView != null && carouselAdapter.sections != null && currentSectionPageView.pager.getCurrentItem() > 0) {
                currentSectionPageView.pager.setCurrentItem(0, true)
                return true
            } else if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0)
                return true
            }
        }
        return false
    }

    /**
     * Null when the adapter has no section at the pager's current index.
     */
    val currentSection: Section? get() = carouselAdapter.getSection(viewPager.getCurrentItem())

    @SuppressLint("InflateParams")
    private val contentView: View
    val viewPager: HomeCarouselViewPager
    private val headerWrapper: View
    private val titleSlider: SlidingTitleLayout
    private val editHomeButton: View
    val carouselAdapter: BoardCarouselAdapter
    /**
     * Mirrors whether the pager's own swiping is disabled; change it only through setScrollLocked
     * so the two stay in step.
     */
    private var scrollLocked = false
    /**
     * Makes the onboarding snap-and-scroll in loadFavoriteSections happen at most once per
     * instance.
     */
    private var initialScrollDone = false
    /**
     * Set once a topic has been added as a favorite; read and cleared by showNewlyAddedSection
     * after the next favorites reload.
     */
    private var pendingNewlyAddedSection: NewlyAddedSection? = null
    /**
     * Set before the login flow starts for an anonymous user so the same topic tap can be
     * replayed, and cleared when login does not return RESULT_OK; this class only assigns it.
     */
    var dismissCallback: (() -> Unit)? = null

    private fun setScrollLocked(locked: Boolean) {
        scrollLocked = locked
        viewPager.setScrollEnabled(!locked)
    }

    /**
     * Loads favorites on the IO thread and applies them on the main thread. The last-page flag and
     * the shown section are read before updateSections, because the update can shift indices.
     * Selection order after the update: an explicit selectedSectionId if it is found; otherwise
     * stay on the last page; otherwise follow the previously shown section to its new index.
     * onDone runs after this for every emitted list.
     */
    private fun loadFavoriteSections(selectedSectionId: String? = null, onDone: (() -> Unit)? = null) {
        FavoritesRepository.loadFavorites()
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { sections ->
                    val isLastSelected = carouselAdapter.currentPosition == carouselAdapter.count - 1
                    val selectedSection = carouselAdapter.getSection(carouselAdapter.currentPosition)
                    carouselAdapter.updateSections(sections)
                    if (selectedSectionId != null) {
                        val index = carouselAdapter.indexOfSection(selectedSectionId)
                        if (index != -1) {
                            viewPager.setCurrentItem(index, false)
                        }
                    } else if (isLastSelected) {
                        viewPager.setCurrentItem(carouselAdapter.count - 1, false)
                    } else if (selectedSection != null) {
                        val newIndex = carouselAdapter.indexOfSection(selectedSection.meta.remoteid, false)
                        // The index is checked against the size of the sections list, not the
                        // adapter count. A -1 (not found) or an out-of-range index leaves the page
                        // wherever the adapter update left it.
                        if (newIndex in 0..(sections.size - 1)) {
                            viewPager.setCurrentItem(newIndex, false)
                        }
                    }
                    // Runs even when no matching index was found, so callers cannot tell whether
                    // the selection changed.
                    onDone?.invoke()
                }
                .doOnError(Throwable::printStackTrace)
                .doOnCompleted {
                    // Runs once, during onboarding only. The pager snaps to page 0, then after
                    // 1000 ms scrolls to the last page.
                    if (scrollLocked && !initialScrollDone) {
                        // The flag is set before scrolling, so a later reload during the same lock
                        // does not start the sequence again.
                        initialScrollDone = true
                        viewPager.setCurrentItem(0, false)
                        viewPager.scrollToPage(carouselAdapter.count - 1, 1000L)
                    }
                }
                .subscribe(ResultSubscriber())
    }


    /**
     * Does nothing unless scrolling is locked. It jumps to the last page at once, and when the
     * scroll ends it asks whether to add another magazine. Every way out of the dialog (cancel,
     * add another, not now) unlocks scrolling. "Not now" also returns to page 0, while "add
     * another" leaves the user on the last page.
     */
    private fun scrollToEnd() {
        if (scrollLocked) {
            viewPager.scrollToPage(carouselAdapter.count - 1, 0L) {
                val onOnboardingComplete = { setScrollLocked(false) }
                UsageEvents.logHint(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                val promptDialog = MessageDialog.MessageDialogFactory.create(
                        activity,
                        R.string.edu_want_to_add_another_magazine,
                        R.string.edu_how_to_add_magazines_later,
                        false
                )
                promptDialog.dialog.setOnCancelListener { onOnboardingComplete() }
                promptDialog.setPositiveButton(R.string.add_another) {
                    UsageEvents.logHintTap(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
                    onOnboardingComplete()
                }
                promptDialog.setNegativeButton(R.string.not_now_button) {
                    onOnboardingComplete()
                    viewPager.scrollToPage(0, 0L)
                }
                promptDialog.show()
            }
        }
    }

    /**
     * Order matters here: the views are looked up before the adapter is built, the adapter is
     * attached before the listeners that read it, and navigation is posted so the first favorites
     * load starts after construction ends.
     */
    init {
        val layoutInflater = LayoutInflater.from(activity)
        contentView = layoutInflater.inflate(R.layout.home_carousel, null)
        viewPager = contentView.findViewById(R.id.home_carousel_viewpager)
        headerWrapper = contentView.findViewById(R.id.home_carousel_header_wrapper)
        titleSlider = contentView.findViewById(R.id.home_carousel_title_slider)
        editHomeButton = contentView.findViewById(R.id.home_carousel_header_edit_home)

        // Read current section ID
        var previousActiveRemoteId: String? = null
        // Holds the saved presenter page number and bundle; passed to the adapter only when the
        // saved state is young enough.
        var pendingPresenter: Pair<Int, Bundle>? = null
        if (savedInstanceState != null) {
            // Saved state is used only when it is younger than maxStateRestoreAgeSeconds. Example:
            // with a 300 s limit, state saved 200 000 ms earlier is restored, while state saved
            // 400 000 ms earlier is ignored and navigation falls back to its default. A missing
            // timestamp reads as 0, so its age is the time since boot.
            val savedTimestamp = savedInstanceState.getLong("saved_section_id_timestamp")
            if (SystemClock.elapsedRealtime() - savedTimestamp
                    < ConfigLoader.loadCurrentConfig().maxStateRestoreAgeSeconds * 1000L) {
                previousActiveRemoteId = savedInstanceState.getString("saved_section_id")
                val savedPresenter = savedInstanceState.getBundle("section_presenter")
                if (savedPresenter != null) {
                    pendingPresenter = savedInstanceState.getInt("section_presenter_page") to savedPresenter
                }
            }
        }
        // Remembers whether the header or the pager was last brought to the front, so bringToFront
        // is called only when this changes and not on every scroll callback.
        var onTopPage = true
        // The three callbacks handle, in order: the scroll fraction that fades the edit button, a
        // topic tap, and each section's vertical offset.
        carouselAdapter = BoardCarouselAdapter(activity, viewPager, titleSlider,
                this::onScrollPositionChanged,
                { topicInfo ->
                    onTopicSelected(topicInfo)
                },
                { section, positionOffset ->
                    // Bring the header or the pager to the front depending on whether the section is at its top
                    if (positionOffset == 1f && !onTopPage) {
                        headerWrapper.bringToFront()
                        onTopPage = true
                    } else if (positionOffset != 1f && onTopPage) {
                        viewPager.bringToFront()
                        onTopPage = false
                        // Leaving the top of a section may also fetch follow-discovery items. This
                        // happens only when the section's root topic id is on the config whitelist
                        // and the items were last shown longer ago than the configured interval.
                        // Example: with an interval of 3600 s, a section last shown 30 minutes ago
                        // is skipped.
                        val inWhiteList = ConfigLoader.loadCurrentConfig().followDiscoveryTopicWhiteList.contains(section.info.rootTopic?.remoteid)
                        val hasUpdateInterval = System.currentTimeMillis() > section.info.lastShownFollowDiscoveryTimeMillis +
                                TimeUnit.SECONDS.toMillis(ConfigLoader.loadCurrentConfig().followDiscoveryInjectionMinimumRefreshInterval)
                        if (inWhiteList && hasUpdateInterval) {
                            FlipboardManager.instance.flapClient.network
                                    .getContentGuide(section.meta.remoteid)
                                    .subscribeOnIo()
                                    .doOnNext { response ->
                                        section.followDiscoveryItems = response.groups.find { it.groupid == "publishers" }?.sections?.map {
                                            Section.FollowDiscoveryItem(it)
                                        } ?: listOf()
                                    }
                                    .subscribe(SubscriberAdapter())
                        }
                    }
                })
        // Assigned before setAdapter, so it is already in place when the pager first asks the
        // adapter for pages.
        carouselAdapter.pendingPresenter = pendingPresenter

        viewPager.setAdapter(carouselAdapter)
        // Pages are separated by an item_space-wide margin drawn with the white color.
        viewPager.setPageMargin(activity.resources.getDimensionPixelOffset(R.dimen.item_space))
        viewPager.setPageMarginDrawable(R.color.white)

        editHomeButton.setOnClickListener {
            // Each tap logs an edit_home event and then opens a new edit dialog.
            var usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            usageEvent.set(UsageEvent.CommonEventData.type, "edit_home")
            usageEvent.submit()
            HomeEditDialog(activity, UsageEvent.MethodEventData.home_carousel).show()
        }

        // Posted to the view's queue, so handleNavigation and the first favorites load run after
        // the constructor has finished.
        contentView.post {
            handleNavigation(navType, navRemoteId, previousActiveRemoteId)
        }

        val user = FlipboardManager.instance.user

        // Feedback and flag actions show a snackbar, and mute actions show a dialog with undo;
        // every other message falls through to the empty else branch.
        user.itemActionBus.events().bindTo(activity)
                .subscribe { event ->
                    when (event.message) {
                        User.ItemActionMessage.DISINTEREST,
                        User.ItemActionMessage.OFF_TOPIC ->
                            AccountErrorHelper.showSnackbar(contentView, activity, R.string.thank_you_feedback, 0)
                        User.ItemActionMessage.FLAGGED_ITEM ->
                            AccountErrorHelper.showSnackbar(contentView, activity, R.string.hidden_item_text_marked_inappropriate, 0)
                        User.ItemActionMessage.MUTED_ITEM -> {
                            val title = Format.format(activity.getString(R.string.source_muted_title_format), event.item.sourceDomain)
                            val subtitle = Format.format(activity.getString(R.string.source_muted_subtitle_format), event.item.sourceDomain)
                            val mutedDialog = MessageDialog.MessageDialogFactory.create(
                                    activity,
                                    title,
                                    subtitle,
                                    useTransparentBackground = true
                            )
                            mutedDialog.setPositiveButton(R.string.hint_flip_directions_dismiss)
                            mutedDialog.setNegativeButton(R.string.undo_button) {
                                // Undo unmutes the source and publishes UNMUTED_SOURCE on the same
                                // bus; this subscriber ignores that message through the else
                                // branch.
                                user.unmuteSources(listOf(event.item.sourceDomain))
                                user.itemActionBus.publish(User.ItemActionEvent(User.ItemActionMessage.UNMUTED_SOURCE, event.item))
                            }
                            mutedDialog.show()
                        }
                        else -> {
                        }
                    }
                }

        // When a group magazine is created with a non-blank root topic id, it is linked to a board
        // for that topic. An existing board whose root topic matches is reused. Otherwise a board
        // is created, announced as added, logged and favorited before linking. Once the chain
        // completes, the board is shown for the magazine.
        user.userEventBus.observeMessages(User.Message.GROUP_MAGAZINE_CREATED).bindTo(activity).observeOnMainThread().doOnNext { event ->
            val rootTopicId = event.rootTopicId
            val boardTitle = event.title
            val magazineSection = event.section
            if (!rootTopicId.isNullOrBlank()) {
                FlipboardManager.instance.flapClient.network.getBoards(null)
                        .subscribeOnIo()
                        .flatMap { boards ->
                            val boardSection = boards.results.firstOrNull {
                                it.rootTopic?.remoteid == rootTopicId
                            }
                            if (boardSection != null) {
                                associateBoardWithMagazine(Section(boardSection), magazineSection, rootTopicId)
                            } else {
                                FlipboardManager.instance.flapClient.network.createBoard(boardTitle, rootTopicId, listOf(rootTopicId))
                                        .map { Section(it.results.first()) }
                                        .observeOnMainThread()
                                        .flatMap {
                                            FavoritesRepository.updates.publish(FavoritesRepository.FavoritesUpdate.AddedUpdate(it.meta.remoteid))
                                            BoardActions.logBoardCreated("topical_board", 1, "home_carousel", it.meta)
                                            // The favorite add runs as its own subscription, so
                                            // the association that follows does not wait for it or
                                            // depend on its result.
                                            FavoritesRepository
                                                    .addFavorite(it, "board_creation")
                                                    .subscribe(SubscriberAdapter())
                                            associateBoardWithMagazine(it, magazineSection, rootTopicId)
                                        }
                                        .doOnError {
                                            BoardActions.logBoardCreateFailed("topical_board", "home_carousel")
                                        }
                            }
                        }
                        .doOnCompleted {
                            // doOnCompleted does not run when any step errors, so a failed lookup
                            // or creation shows no board.
                            BoardActions.showBoardForMagazine(activity, magazineSection, rootTopicId, "magazine_create")
                        }
                        .subscribe(SubscriberAdapter())
            }
        }.subscribe()

        // Try to update when Favorites changes
        FavoritesRepository.updates.events().bindTo(activity)
                .subscribe {
                    // Only SectionsUpdate events trigger a reload. When the reload lands, any
                    // pending newly added section is scrolled into view.
                    if (it is FavoritesRepository.FavoritesUpdate.SectionsUpdate) {
                        loadFavoriteSections(null) {
                            showNewlyAddedSection()
                        }
                    }
                }

        // Starting in onboarding state 2 locks swiping; scrollToEnd's prompt is what unlocks it.
        if (getOnboardingState() == 2) {
            setScrollLocked(true)
        }

        // The refresh time is kept in the companion object, so the throttle applies across every
        // carousel created in the process. It only advances for logged-in users. Starting from 0,
        // the check passes whenever the device has been up longer than 900 000 ms.
        val nowTime = SystemClock.elapsedRealtime()
        if (nowTime - lastFavoritesRefreshMillis > REFRESH_INTERVAL_MILLIS) {
            if (FlipboardManager.instance.user.isLoggedIn) {
                if (FlipboardManager.instance.user.isLoggedIn) {
                    // The network call is passed the stored favorites version and the local time;
                    // subscribing here starts the fetch and caches the response.
                    FavoritesRepository.cacheFavoritesResponse(
                            FlipboardManager.instance.flapClient.network
                                    .getFavorites(FavoritesRepository.getVersion(), DateFormatter.localTimeSeconds())
                                    .subscribeOnIo()
                    ).subscribe(ResultSubscriber())
                }
                lastFavoritesRefreshMillis = nowTime
            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Starts at 0 to match the pager's first page before any navigation.
            private var previousPosition = 0

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Repeated selection of the same page is ignored. Otherwise the old page is
            // deactivated and the new one is activated only while the activity is active.
            override fun onPageSelected(position: Int) {
                if (previousPosition != position) {
                    carouselAdapter.getPageView(previousPosition)?.setActive(false, false)
                    carouselAdapter.getPageView(position)?.setActive(activity.isActive(), false)
                    previousPosition = position
                    // Reaching page 0 moves onboarding state 1 to 3; reaching the last page while
                    // the adapter has a lastPage notifies CarouselEndTracker.
                    if (position == 0) {
                        if (getOnboardingState() == 1) {
                            putIntPreference("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
                        }
                    } else if (position == carouselAdapter.count - 1 && carouselAdapter.lastPage != null) {
                        CarouselEndTracker.onEndReached()
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Each time this activity returns to the foreground, favorites plus the user's primary
        // section are filtered down to those not updated within the refresh interval. The section
        // on screen is skipped, and the rest are updated in one batch.
        ForegroundTracker.observeEvents()
                .filter { it is ForegroundTracker.ForegroundEvent.Started && it.activity == activity }
                .doOnNext {
                    val updateStaleSections: () -> Unit = {
                        val visibleSection = if (carouselAdapter.sections != null) carouselAdapter.getSection(viewPager.getCurrentItem()) else null
                        FavoritesRepository.loadFavorites()
                                .subscribeOnIo()
                                .flatMap(ObservableGuard())
                                .mergeWith(Observable.just(FlipboardManager.instance.user.primarySection()))
                                .filter { section -> System.currentTimeMillis() - section.lastUpdateTime() > REFRESH_INTERVAL_MILLIS }
                                .filter { section -> visibleSection == null || !section.isSameSection(visibleSection) }
                                .toList()
                                .doOnNext { sectionsToUpdate ->
                                    FeedUpdater.updateSections(sectionsToUpdate, true)
                                }
                                .subscribe(SubscriberAdapter())
                    }
                    // Run now if the adapter has its sections, otherwise queue until it does
                    if (carouselAdapter.sectionsLoaded) {
                        updateStaleSections()
                    } else {
                        // A new list is built on each append, so several foreground events while
                        // sections are still loading queue one update each.
                        carouselAdapter.pendingActions = carouselAdapter.pendingActions + updateStaleSections
                    }
                }
                .bindTo(activity)
                .subscribe()
    }

    /**
     * Anonymous users get an account prompt and the method returns early. Continuing stores a
     * callback that replays this same topic and then starts login. Signed-in users: a custom board
     * opens directly, a topic creates a new board, and any other info becomes a Section built
     * locally. The last two are then added to favorites behind a loading dialog.
     */
    private fun onTopicSelected(topicInfo: TopicInfo) {
        val isAnonymousUser = AccountHelper.isAnonymous()

        if (isAnonymousUser) {
            UsageEvents.logHint(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)

            val createAccountDialog = MessageDialog.MessageDialogFactory.create(
                    activity,
                    R.string.create_account_prompt_title,
                    R.string.create_account_prompt_smart_magazines
            )

            createAccountDialog.setPositiveButton(R.string.continue_button) {
                UsageEvents.logHintTap(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                dismissCallback = {
                    onTopicSelected(topicInfo)
                }
                AccountLoginActivity.startForResult(
                        activity,
                        false,
                        false,
                        "boards",
                        1337,
                        false
                ) { resultCode, data ->
                    if (resultCode != Activity.RESULT_OK) {
                        dismissCallback = null
                    }
                }
            }

            createAccountDialog.setNegativeButton(R.string.not_now_button)
            createAccountDialog.show()

            return
        }
        if (topicInfo is BoardsRecyclerView.CustomBoardInfo) {
            BoardActions.openBoard(activity, true, "home_carousel", topicInfo.remoteid)
        } else {
            val dialog = LoadingDialog().apply { setMessage(R.string.loading) }.also { it.show(activity, "creating_board") }
            var observable: Observable<Section>
            if (topicInfo.isTopic()) {
                // The topic's own id is both the board's root topic and its only topic; the first
                // result becomes the section.
                observable = FlipboardManager.instance.flapClient.network.createBoard(topicInfo.title, topicInfo.remoteid, listOf(topicInfo.remoteid))
                        .map { Section(it.results.first()) }
                        .doOnNext { section ->
                            FavoritesRepository.updates.publish(FavoritesRepository.FavoritesUpdate.AddedUpdate(section.meta.remoteid))
                            BoardActions.logBoardCreated("topical_board", 1, "home_carousel", section.meta)
                        }
                        .doOnError {
                            BoardActions.logBoardCreateFailed("topical_board", "home_carousel")
                        }
            } else {
                // Otherwise just use the data we already have
                observable = Observable.just(Section(topicInfo.remoteid, "board", topicInfo.title, topicInfo.service, null, false))
            }
            // The work runs on IO and the results are handled on the main thread. doOnTerminate
            // dismisses the loading dialog on both success and failure.
            observable.subscribeOnIo()
                    .flatMap { section ->
                        FirstLaunchHelper.createCategorySelectorEvent(UsageEvent.EventAction.exit)
                                .set(UsageEvent.CommonEventData.section_id, section.meta.remoteid)
                                .set(UsageEvent.CommonEventData.success, 1)
                                .submit()
                        FavoritesRepository.addFavorite(section, "board_creation")
                                .doOnNext {
                                    // First launch is marked completed only inside the locked
                                    // onboarding flow. canPersonalize is true only for topics
                                    // whose customizationType is not "none".
                                    if (scrollLocked) AccountHelper.markCompleted("firstlaunch")
                                    // Remember the new section so it can be shown once favorites are reloaded
                                    pendingNewlyAddedSection = NewlyAddedSection(section.meta.remoteid, topicInfo.isTopic() && topicInfo.customizationType != "none")
                                }
                    }
                    .observeOnMainThread()
                    .doOnTerminate { dialog.dismiss() }
                    .doOnError {
                        // A MaxFavoritesReachedException gets its own dialog naming the topic; any
                        // other error shows a generic failure dialog and prints the stack trace.
                        if (it is MaxFavoritesReachedException) {
                            MaxFavoritesDialog.show(activity, topicInfo.title)
                        } else {
                            DialogBuilder().apply { setTitle(R.string.compose_upload_failed_title) }.also { it.setMessage(R.string.please_try_again_later) }.show(activity, "error_creating_board")
                            it.printStackTrace()
                        }
                    }
                    .subscribe(SubscriberAdapter())
        }
    }

    /**
     * Fades the edit button as pct grows, with alpha = 1 - pct / 0.8. Example: pct 0.4 gives alpha
     * 0.5. From 0.8 upward the alpha is 0 or less and the button is set INVISIBLE.
     */
    private fun onScrollPositionChanged(pct: Float) {
        editHomeButton.alpha = 1f - (pct - 0f) / 0.8f
        editHomeButton.visibility = if (pct < 0.8f) View.VISIBLE else View.INVISIBLE
    }

    /**
     * "section" keeps navRemoteId as given, even when it is null. "create_board" jumps to the last
     * page and clears the id, so the reload keeps the last page through the isLastSelected branch.
     * Any other value, null included, restores the previous section or falls back to
     * "auth/flipboard/coverstories".
     */
    private fun handleNavigation(navType: String?, navRemoteId: String?, previousActiveRemoteId: String?) {
        var remoteId = navRemoteId
        when (navType) {
            "section" -> {
            }
            "create_board" -> {
                viewPager.setCurrentItem(carouselAdapter.count - 1, false)
                remoteId = null
            }
            else -> {
                remoteId = previousActiveRemoteId
                        ?: "auth/flipboard/coverstories"
            }
        }
        loadFavoriteSections(remoteId)
    }

    /**
     * canPersonalize decides whether showNewlyAddedSection opens the section editor.
     */
    data class NewlyAddedSection(val remoteId: String, val canPersonalize: Boolean)

    /**
     * Does nothing unless a section is pending. The pending value is cleared first so a later
     * reload cannot show it again. The pager jumps to the last page and then scrolls to the new
     * section's index. In the callback, a personalizable section opens the editor sheet and
     * scrollToEnd runs when it closes; other sections are synced if needed and scrollToEnd runs at
     * once.
     */
    private fun showNewlyAddedSection() {
        val sectionPageInfo = pendingNewlyAddedSection ?: return
        val pendingId = sectionPageInfo.remoteId
        val canPersonalize = sectionPageInfo.canPersonalize
        pendingNewlyAddedSection = null

        viewPager.setCurrentItem(carouselAdapter.count - 1, false)
        viewPager.scrollToPage(carouselAdapter.indexOfSection(pendingId), 0L) {
            val section = carouselAdapter.getSection(viewPager.getCurrentItem())
            if (canPersonalize && section != null) {
                section.sectionEditorShown = true
                SectionEditor.showSectionBottomSheet(activity, section, UsageEvent.MethodEventData.cover, "find_your_passion") {
                    scrollToEnd()
                }
            } else {
                if (section != null && section.needsFlapSync()) {
                    FlipboardManager.instance.flap.syncSection(section).subscribeOnIo().subscribe(SubscriberAdapter())
                }
                scrollToEnd()
            }
        }
    }

    companion object {
        // Favorites and stale sections are refreshed at most every 15 minutes
        private val REFRESH_INTERVAL_MILLIS = 15 * 60 * 1000L
        /**
         * Process-wide, not per instance: every carousel reads and updates this one value.
         */
        private var lastFavoritesRefreshMillis = 0L
    }
}
