/*
 * Immutable PostItemInterface holder of a post's title, optional excerpt, AMP URL, images and
 * videos.
 */
package flipboard.model

class PostItemCore<T>(
    override val title: String,
    override val excerpt: String?,
    override val ampUrl: String?,
    override val images: List<ValidImage>?,
    override val videos: List<VideoItem<T>>?
) : PostItemInterface<T>
