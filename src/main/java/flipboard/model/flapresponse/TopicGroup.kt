package flipboard.model.flapresponse

import flipboard.iterators.BaseModel
import flipboard.model.TopicInfo

/**
 * A titled group of suggested topics.
 */
class TopicGroup(val title: String? = null, val subsections: List<TopicInfo> = emptyList()) : BaseModel()
