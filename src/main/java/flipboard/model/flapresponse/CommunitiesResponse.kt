package flipboard.model.flapresponse

import flipboard.model.FeedSection

/**
 * The community groups the user is a member of.
 */
class CommunitiesResponse(val communities: List<FeedSection> = emptyList()) : FlipboardBaseResponse()
