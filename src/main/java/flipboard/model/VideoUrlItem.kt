/*
 * A video played from a direct URL, kept in videoUrl alongside the source URL.
 */
package flipboard.model

class VideoUrlItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    title: String,
    image: ValidImage?,
    author: AuthorCore,
    val videoUrl: String
) : VideoItem<T>(core, sourceUrl, title, image, author)
