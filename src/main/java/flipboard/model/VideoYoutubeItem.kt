/*
 * A YouTube video whose URL doubles as the item's source URL.
 */
package flipboard.model

class VideoYoutubeItem<T>(
    core: ItemCore<T>,
    title: String,
    image: ValidImage?,
    author: AuthorCore,
    youtubeUrl: String
) : VideoItem<T>(core, youtubeUrl, title, image, author)
