/*
 * Builds a bottom-sheet view for changing which topics a board follows and sends only the
 * difference to the server. On construction it loads the board's current topics and marks them all
 * selected. When that request ends, it loads suggested topic groups for the board's root topic and
 * can preselect flagged ones. Picker taps replace selectedTopics, and a debounced search box swaps
 * the picker rows for search results. Done compares selectedTopics with initialTopics and posts
 * the added and removed ids with the board version read at load. Usage is tracked after a
 * successful update, or from the sheet callback if no update succeeded.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View

import com.flipboard.bottomsheet.BottomSheetLayout
import com.jakewharton.rxbinding.widget.RxTextView

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.ViewBinder
import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.SearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.usage.UsageEvents

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import rx.Observable

/** A bottom sheet for editing the topics of a board.  */
class TopicCustomizeSheet(
        private val section: Section,
        val flipboardActivity: FlipboardActivity,
        parentBottomSheet: BottomSheetLayout,
        private val methodEventData: UsageEvent.MethodEventData?,
        private val navFrom: String,
        notifyDismissed: () -> Unit
) {

    /**
     * Set from the board response; stays null if that load fails, and customizeBoard is then still
     * called with null because it runs in doOnTerminate, which also fires on error.
     */
    private var rootTopicRemoteId: String? = null
    /**
     * Becomes true only after an update returns a section; it sets the tracked success flag and
     * stops the sheet callback from tracking a second time.
     */
    private var isEdited: Boolean = false
    val contentView: View = LayoutInflater.from(flipboardActivity).inflate(R.layout.board_topic_customize_view, parentBottomSheet, false)
    private val topicPicker: TopicPickerCloud = contentView.findViewById(R.id.topic_customize_picker) as TopicPickerCloud
    private val searchEditText: FLSearchEditText = contentView.findViewById(R.id.topic_customize_search_bar) as FLSearchEditText
    private val searchIcon: View = contentView.findViewById(R.id.topic_customize_search_icon)
    private val backButton: View = contentView.findViewById(R.id.topic_customize_nav_back_button)
    val doneButton: IconButton = contentView.findViewById(R.id.topic_customize_done) as IconButton
    private val spacing: Int by ViewBinder.bindDimen(contentView, R.dimen.topic_grid_spacing)
    /**
     * Baseline for the diff on Done; selectedTopics is always replaced by a new immutable set, so
     * the baseline is never mutated, and the diff relies on TopicInfo equality.
     */
    private var initialTopics = setOf<TopicInfo>()
    var selectedTopics = setOf<TopicInfo>()
    /**
     * Reported as target_id in usage events; replaced by the server's list after a successful
     * update.
     */
    private var subsections: List<TopicInfo> = listOf()

    init {
        // Widest column the picker may use, e.g. 1080 screen px minus 32 + 32 padding minus 3 * 8
        // spacing gives 992.
        val maxColumnWidth: Int = ActivityUtils.screenWidth() - topicPicker.paddingLeft - topicPicker.paddingRight - spacing * 3
        val rowLayout: Int = R.layout.board_related_topic_row
        val viewLayout: Int = R.layout.board_related_topic_view
        topicPicker.rowLayoutId = rowLayout
        val pickerList: TopicPickerList = TopicPickerList(topicPicker.topicAdapter, maxColumnWidth, rowLayout, viewLayout)
        topicPicker.topicPickerList = pickerList
        topicPicker.setAdapter(topicPicker.topicAdapter)

        // Captured by the Done handler and sent as the board version; it is still -1 if Done is
        // pressed before the board load delivers.
        var version = -1
        // first() throws on an empty results list, turning this into an error; doOnTerminate below
        // still runs.
        FlipboardManager.instance.flap.getBoard(section).subscribeOnIo().observeOnMainThread().doOnNext { response: BoardsResponse ->
            val tocSection: TocSection = response.results.first()
            // Every topic the board already follows is marked selected so the picker shows it
            // checked.
            tocSection.subsections.forEach {
                it.isSelected = true
            }
            this.subsections = tocSection.subsections
            this.topicPicker.setTopics(tocSection.subsections)
            this.rootTopicRemoteId = tocSection.rootTopic?.remoteid

            // Both fields start as the same set; later selections reassign selectedTopics and
            // leave initialTopics as the baseline.
            this.initialTopics = tocSection.subsections.toSet()
            this.selectedTopics = this.initialTopics
            version = tocSection.version
        }.doOnTerminate {
            // Load the suggested topic groups once the board's current topics are known
            FlipboardManager.instance.flap.client.customizeBoard(this.rootTopicRemoteId).subscribeOnIo()
                    .flatMap { response: CustomizeBoardResponse -> Observable.from(response.groups) }
                    .observeOnMainThread().doOnNext { group: TopicGroup ->
                this.topicPicker.setTopics(group.subsections)
                // Preselection applies only while the section flag is set; the flag is cleared
                // once all groups have completed.
                if (section.preselectTopics) {
                    val preselected = group.subsections.filter(TopicInfo::preselect)
                    preselected.forEach {
                        it.isSelected = true
                    }
                    // Union adds the preselected topics, so Done counts them as added even if the
                    // user never taps them.
                    this.selectedTopics = this.selectedTopics + preselected
                    this.topicPicker.adapter.notifyDataSetChanged()

                }
            }.doOnCompleted {
                // Cleared only on completion, so a failed suggestions request leaves preselection
                // on for the next time the sheet opens.
                section.preselectTopics = false
            }.subscribe(SubscriberAdapter<TopicGroup>())
        }.subscribe(SubscriberAdapter<BoardsResponse>())

        topicPicker.setOnSelectedTopicsChangedListener(object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo) {
                // A quasi-topic tap opens search instead of changing the selection.
                if (topicInfo.isQuasiTopic) {
                    setSearchActive(true)
                    topicPicker.enterSearchMode()
                } else {
                    // The picker's map of selected topics becomes the whole new selection.
                    selectedTopics = currentSelectedTopics.values.toSet()
                }
            }
        })
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                setSearchActive(true)
                parentBottomSheet.a()
                topicPicker.enterSearchMode()
            }
        }

        // Debounce means only text that stays unchanged for 250 ms triggers a search or a mode
        // change.
        RxTextView.textChanges(searchEditText).debounce(250, TimeUnit.MILLISECONDS).observeOnMainThread().flatMap { text: CharSequence ->
            val searchTerm: String = text.toString().trim()
            // The term is trimmed, so whitespace-only input takes the empty branch.
            if (searchTerm.isNotEmpty()) {
                // Errors are turned into an empty stream so one failed search does not end the
                // text-change subscription.
                FlipboardManager.instance.flap.searchSections(searchTerm, "topic").observeOnMainThread().doOnNext { response: SearchResponse ->
                    val items = ArrayList<TopicInfo>()
                    for (result in response.searchResultItems) {
                        val item = TopicInfo()
                        item.feedType = "topic"
                        // The cast throws if a result's remoteid is not a String.
                        item.remoteid = result.remoteid as String
                        item.title = result.title
                        items.add(item)
                    }
                    contentView.post {
                        val resultsList = topicPicker.topicPickerList ?: return@post
                        val results = ArrayList(items)
                        // Results whose remoteid is already in the picker's selection are marked
                        // selected so they show as checked.
                        val selected = results.filter { resultsList.selectedTopicsById.containsKey(it.remoteid) }
                        selected.forEach { it.isSelected = true }
                        resultsList.rows.clear()
                        // Lay out the search results one topic per row
                        while (!results.isEmpty()) {
                            val row = TopicPickerList.Row()
                            // Places one topic per row; the loop relies on fillRow removing what
                            // it places from results, or it would not end.
                            resultsList.fillRow(row, results, 1)
                            resultsList.rows.add(row)
                        }
                        resultsList.setDisplayState(TopicPickerList.DisplayState.SEARCH_RESULTS)
                    }
                }.onErrorResumeNext(Observable.empty<SearchResponse>())
            } else {
                // With an empty term, the picker stays in search mode while the field has focus
                // and otherwise leaves it.
                if (searchEditText.isFocused) {
                    topicPicker.enterSearchMode()
                } else {
                    topicPicker.exitSearchMode()
                }
                Observable.empty<SearchResponse>()
            }
        }.subscribe(SubscriberAdapter<SearchResponse>())

        backButton.setOnClickListener {
            // Clearing the text sends an empty term through the debounced stream above.
            searchEditText.setText("")
            setSearchActive(false)
            topicPicker.exitSearchMode()
            contentView.requestFocus()
            ActivityUtils.hideKeyboard(this.flipboardActivity)
        }
        doneButton.setOnClickListener(View.OnClickListener {
            // At least one topic must stay selected; otherwise an error toast is shown and nothing
            // is sent.
            if (selectedTopics.isEmpty()) {
                flipboardActivity.toaster.showError(flipboardActivity.getString(R.string.personalize_deselect_all_error_message))
                return@OnClickListener
            }
            // Example: initial {A, B}, selected {B, C} gives added {C} and removed {A}.
            val addedTopics = selectedTopics - initialTopics
            val removedTopics = initialTopics - selectedTopics
            if (addedTopics.isEmpty() && removedTopics.isEmpty()) {
                parentBottomSheet.c()
                return@OnClickListener
            }

            // null rather than an empty list is passed when a side has no changes.
            val addIds = if (addedTopics.isNotEmpty()) addedTopics.map(TopicInfo::remoteid) else null
            val removeIds = if (removedTopics.isNotEmpty()) removedTopics.map(TopicInfo::remoteid) else null

            doneButton.showLoading(flipboardActivity.getString(R.string.editing_magazine_progress_text))
            // Disabled while the request runs so it cannot be sent twice; doOnTerminate restores
            // it on success or error.
            doneButton.isEnabled = false
            FlipboardManager.instance.flap.client.updateBoardAddAndRemoveSections(section.boardId, addIds, removeIds, version)
                    .subscribeOnIo().observeOnMainThread().doOnTerminate {
                doneButton.hideLoading()
                doneButton.isEnabled = true
            }.doOnNext { response: BoardsResponse ->
                val newSection: TocSection? = response.results.firstOrNull()
                // Counts as edited only if the response carries a section.
                if (newSection != null) {
                    this.isEdited = true
                    this.subsections = newSection.subsections
                    trackEditUsage()
                }
            }.doOnCompleted {
                flipboardActivity.toaster.showMessage(flipboardActivity.getString(R.string.magazine_editing_updated_item_toast))
                parentBottomSheet.c()
                // The section's feed is refreshed after the board's topics change.
                FeedUpdater.refreshSection(section, false)
            }.doOnError { _: Throwable ->
                flipboardActivity.toaster.showError(flipboardActivity.getString(R.string.please_try_again_later))
            }.subscribe(SubscriberAdapter<BoardsResponse>())
        })
        // The registered callback calls notifyDismissed, unregisters back handling, hides the
        // keyboard, tracks usage with success 0 if no update succeeded, and passes itself to b().
        parentBottomSheet.a(object : com.flipboard.bottomsheet.b {
            override fun a(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed()
                flipboardActivity.removeOnBackPressedListener(backPressListener)
                ActivityUtils.hideKeyboard(flipboardActivity)
                if (!this@TopicCustomizeSheet.isEdited) {
                    this@TopicCustomizeSheet.trackEditUsage()
                }
                bottomSheetLayout.b(this)
            }
        })
    }

    /**
     * Lazy, so the same instance is added and removed; it is read only from listeners that run
     * after construction.
     */
    private val backPressListener: FlipboardActivity.OnBackPressedListener by lazy {
        object : FlipboardActivity.OnBackPressedListener {
            override fun onBackPressed(): Boolean {
                // Back presses are routed to the search back button and reported as handled.
                backButton.performClick()
                return true
            }
        }
    }

    /**
     * Shows the back button in place of the search icon while searching, and intercepts Back only
     * during search.
     */
    private fun setSearchActive(isActive: Boolean) {
        backButton.visibility = if (isActive) View.VISIBLE else View.GONE
        searchIcon.visibility = if (isActive) View.GONE else View.VISIBLE
        if (isActive) {
            flipboardActivity.addOnBackPressedListener(backPressListener)
        } else {
            flipboardActivity.removeOnBackPressedListener(backPressListener)
        }
    }

    private fun trackEditUsage() {
        val usageEvent = UsageEvents.createSectionUsageEvent(EventCategory.magazine, EventAction.edit, section)
        // Success is 1 only when an update returned a section.
        usageEvent.set(CommonEventData.success, if (isEdited) 1 else 0)
        usageEvent.set(CommonEventData.type, EventDataType.personalize)
        usageEvent.set(CommonEventData.method, methodEventData)
        usageEvent.set(CommonEventData.nav_from, navFrom)
        // Comma-joined remote ids of the board's topics, e.g. "a,b".
        usageEvent.set(CommonEventData.target_id, subsections.joinToString(",", transform = { it.remoteid }))
        usageEvent.set(CommonEventData.section_id, section.meta.remoteid)
        usageEvent.submit()
    }
}
