/*
 * Read-only fields of a post-like item: title, excerpt, AMP link, media.
 */
package flipboard.model

interface PostItemInterface<T> {
    val title: String
    val excerpt: String?
    val ampUrl: String?
    val images: List<ValidImage>?
    val videos: List<VideoItem<T>>?
}
