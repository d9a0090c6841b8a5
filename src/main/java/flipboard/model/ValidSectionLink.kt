/*
 * Section link model whose remoteId is always non-null, while every other field is optional and
 * type falls back to TYPE_UNKNOWN.
 */
package flipboard.model

/**
 * ValidSectionLink is guaranteed to have the remoteId and type present
 */
class ValidSectionLink(
    val remoteId: String,
    val type: String = TYPE_UNKNOWN,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: IntArray? = null
) {
    /**
     * Placeholder type for links whose type is missing.
     */
    companion object {
        const val TYPE_UNKNOWN = "unknown"
    }
}
