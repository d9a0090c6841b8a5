package flipboard.model.flapresponse

import flipboard.model.FeedSectionLink

/**
 * People the server suggests following, as links to their profiles.
 */
class SuggestedUsersResponse(val items: List<FeedSectionLink> = emptyList()) : FlipboardBaseResponse()
