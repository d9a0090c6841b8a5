package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

/**
 * Sections the server suggests around a section, or found by a search, in titled groups.
 */
class ContentGuideResponse(val groups: List<Group> = emptyList()) : FlipboardBaseResponse() {
    class Group(val groupid: String? = null, val title: String? = null, val sections: List<FeedSectionLink> = emptyList())
}
