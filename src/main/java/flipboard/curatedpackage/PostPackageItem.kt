/*
 * Copies a PostItem's fields into the values a package post row reads, all fixed when it is built.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

/**
 * An article of the feed, sized and possibly numbered.
 */
internal class PostPackageItem(item: PostItem<FeedItem>, size: ValidItem.Size, index: Int?)
    : PackagePostItem<PostItem<FeedItem>>(item, size, index) {
    /**
     * An empty list becomes null, so callers check one case for no images.
     */
    override val images: List<ValidImage>? = item.images?.takeIf { it.isNotEmpty() }
    override val title: String = item.title
    override val sectionLink: ValidSectionLink? = item.authorSectionLink
    override val authorName: String? = item.authorDisplayName
    override val excerpt: String? = item.excerpt
    override val isVideo: Boolean = false
    /**
     * True only when contentQuality is exactly "high"; a post is never marked as video.
     */
    override val isPremium: Boolean = item.contentQuality == "high"
}
