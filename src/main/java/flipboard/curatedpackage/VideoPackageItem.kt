/*
 * Maps a video item onto the post row fields, always marking it as video and taking the author's
 * section link and display name from the item.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoItem

internal class VideoPackageItem(item: VideoItem<FeedItem>, size: ValidItem.Size, index: Int?)
    : PackagePostItem<VideoItem<FeedItem>>(item, size, index) {

    override val title: String = item.title
    /**
     * A single-image list only when the image allows cropping. A noCrop image, or no image, gives
     * null.
     */
    override val images: List<ValidImage>? = item.image?.takeUnless { it.noCrop }?.let { listOf(it) }
    override val isPremium: Boolean = item.contentQuality == "high"
    override val excerpt: String?
        get() = subtitle

    override val sectionLink: ValidSectionLink? = item.authorSectionLink
    override val authorName: String? = item.authorDisplayName
    override val isVideo: Boolean = true

    private var subtitle: String? = null
}
