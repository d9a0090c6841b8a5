package flipboard.model.flapresponse

import flipboard.model.Commentary

/**
 * The people who make a magazine: its owner (type "owner") and its contributors.
 */
class MagazineContributorsResponse(val contributors: List<Commentary> = emptyList()) : FlipboardBaseResponse()
