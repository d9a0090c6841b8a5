/*
 * Converts a feed section link, returning null when remoteid is missing and defaulting a missing
 * type to unknown.
 */
package flipboard.model

fun FeedSectionLink.toValidSectionLink(): ValidSectionLink? {
    val remoteId = remoteid ?: return null
    return ValidSectionLink(
        remoteId,
        type ?: ValidSectionLink.TYPE_UNKNOWN,
        feedType,
        title,
        description,
        image?.toValidImage(),
        service,
        _private,
        referringText,
        referringTextLoc
    )
}
