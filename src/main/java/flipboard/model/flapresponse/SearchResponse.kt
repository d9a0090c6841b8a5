package flipboard.model.flapresponse

import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.SearchResultItem

/**
 * What a search found: the results of every category (stories, topics, magazines, people; feedType
 * tells which), and the matching posts of social services, by service section.
 */
class SearchResponse(val searchResultItems: List<SearchResultItem> = emptyList(), val social: List<SocialResult> = emptyList()) : FlipboardBaseResponse() {
    class SocialResult(val section: FeedSection? = null, val items: List<FeedItem> = emptyList())
}
