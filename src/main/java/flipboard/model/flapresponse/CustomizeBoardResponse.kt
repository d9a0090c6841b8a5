package flipboard.model.flapresponse

/**
 * The topics the server suggests for a board around a root topic, in groups.
 */
class CustomizeBoardResponse(val groups: List<TopicGroup> = emptyList()) : FlipboardBaseResponse()
