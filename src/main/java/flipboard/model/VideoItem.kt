/*
 * Base class for video items that fixes the item type to "video", keeps title, image and author,
 * and serves the AuthorInterface fields by delegating to the AuthorCore.
 */
package flipboard.model

abstract class VideoItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val image: ValidImage?,
    val author: AuthorCore
): ValidClickableItem<T>("video", core, sourceUrl),
    AuthorInterface {
    override val authorDisplayName: String?
        get() = author.authorDisplayName
    override val authorImage: ValidImage?
        get() = author.authorImage
    override val authorSectionLink: ValidSectionLink?
        get() = author.authorSectionLink
    override val authorUsername: String?
        get() = author.authorUsername
}
