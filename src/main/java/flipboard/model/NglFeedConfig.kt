package flipboard.model

import flipboard.iterators.BaseModel

/*
Feed configuration: remote ids and header display options
 */

class NglFeedConfig(
    val remoteIds: List<String> = emptyList(),
    val headerImageURL: String? = null,
    val headerAuthorRemoteId: String? = null,
    val headerAuthorAvatarURL: String? = null,
    val headerAuthorName: String? = null,
    val headerDescription: String? = null,
    val hideHeaderBrackets: Boolean = false,
    val numberFirst10Items: Boolean = false,
    val firstItemOfGroupLarge: Boolean = false,
    val hideLastItemInFeed: Boolean = false
) : BaseModel()
