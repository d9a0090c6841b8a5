package flipboard.model

/**
 * A mention in a comment: the user mentioned and where the name stands in the text, as start
 * offset and length.
 */
class MentionLink(val userid: String?, val location: IntArray)
