/*
 * Records search usage events and holds a shared event bus for search state. Each track method
 * creates one `UsageEvent` in the search category, sets its fields and submits it. `trackReceive`
 * can also add attributes to a performance `Trace` and stop it.
 */
package flipboard.gui.search

import com.google.firebase.perf.metrics.Trace
import flipboard.model.SearchResultItem
import flipboard.toolbox.events.EventBus
import flipboard.toolbox.usage.UsageEvent

object SearchUsageTracker {
    /**
     * Carries `SearchState` values to any subscriber; this object itself never posts to it.
     */
    val stateSubject = EventBus<SearchState>()

    /**
     * Maps feed type constants to the same category strings that
     * `SearchPagerAdapter.categoryToPosition` accepts.
     */
    val typeNames = hashMapOf(
            SearchResultItem.FEED_TYPE_TOPIC to "topic",
            SearchResultItem.FEED_TYPE_PROFILE to "profile",
            SearchResultItem.FEED_TYPE_MAGAZINE to "magazine"
    )

    fun trackEnterSearchBar() {
        UsageEvent.create(UsageEvent.EventAction.enter_bar, UsageEvent.EventCategory.search).submit()
    }

    /**
     * `userInput` is stored as `item_why`, and `success` and `topResultOffered` are stored as
     * numbers.
     */
    fun trackReceive(searchTerm: String, userInput: String, numberItems: Int, searchType: String, topResultOffered: Int, navFrom: String, timeSpent: Long, success: Int, trace: Trace? = null) {
        val event = UsageEvent.create(UsageEvent.EventAction.receive, UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.number_items, numberItems)
        event.set(UsageEvent.CommonEventData.item_type, searchType)
        event.set(UsageEvent.CommonEventData.top_result_offered, topResultOffered)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        event.set(UsageEvent.CommonEventData.success, success)
        event.submit()
        // A null trace is skipped. A given trace must already be started, because it is stopped
        // here, so the caller must not stop it again.
        trace?.apply {
            putAttribute("search_term", searchTerm)
            putAttribute("search_type", searchType)
            // Trace attributes take strings, so the numbers are converted; for example 12 items
            // become "12".
            putAttribute("number_items", numberItems.toString())
            putAttribute("nav_from", navFrom)
            putAttribute("success", success.toString())
            stop()
        }
    }

    /**
     * Takes the type from `item.feedType` and the section from `item.remoteid`; `itemId` is the
     * separate number passed in.
     */
    fun trackNavigate(searchTerm: String, userInput: String, itemId: Int, item: SearchResultItem, topResultSelected: Int, navFrom: String, timeSpent: Long) {
        val event = UsageEvent.create(UsageEvent.EventAction.navigate, UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.type, item.feedType)
        event.set(UsageEvent.CommonEventData.item_id, itemId)
        event.set(UsageEvent.CommonEventData.section_id, item.remoteid)
        event.set(UsageEvent.CommonEventData.top_result_selected, topResultSelected)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        event.submit()
    }

    /**
     * The term and input may be null and are set on the event as given.
     */
    fun trackInteract(searchTerm: String?, userInput: String?, type: String) {
        val event = UsageEvent.create(UsageEvent.EventAction.interact, UsageEvent.EventCategory.search)
        event.set(UsageEvent.CommonEventData.search_term, searchTerm)
        event.set(UsageEvent.CommonEventData.item_why, userInput)
        event.set(UsageEvent.CommonEventData.type, type)
        event.submit()
    }

    /**
     * `LoadingState` and `ErrorState` are classes that carry no data, so each instance is a
     * separate object; tell them apart with `is` checks, not equality.
     */
    sealed class SearchState {
        class ResultsState(val searchResultItems: List<SearchResultItem>, val query: String) : SearchState()
        class LoadingState : SearchState()
        class ErrorState : SearchState()
    }
}
