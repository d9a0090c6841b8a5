package flipboard.model

/**
 * One thing a search found: a section (topic, magazine, profile) or a story, told apart by
 * feedType. searchTerm is the text that was typed for it.
 */
class SearchResultItem {
    var title: String = ""
    var description: String? = null
    var feedType: String? = null
    var remoteid: Any? = null
    var service: String? = null
    var userid: String? = null
    var sourceURL: String? = null
    var searchTerm: String? = null

    companion object {
        const val FEED_TYPE_LOADING = "loading"
        const val FEED_TYPE_TOPIC = "topic"
        const val FEED_TYPE_PROFILE = "profile"
        const val FEED_TYPE_MAGAZINE = "magazine"
    }
}
