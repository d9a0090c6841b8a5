/*
 * Wraps a section link as a package row whose view type is 5, 6 or 7 for Small, Medium or Large.
 * It copies the image, author and avatar from the link, and gives topic feeds a hashtag prefix on
 * the title.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.SectionLinkItem
import flipboard.model.ValidItem
import flipboard.util.prefixWithHashtag

internal class PackageSectionItem(item: SectionLinkItem<FeedItem>, size: ValidItem.Size) : PackageItem<SectionLinkItem<FeedItem>>(
        viewType = when (size) {
            ValidItem.Size.Small -> 5
            ValidItem.Size.Medium -> 6
            ValidItem.Size.Large -> 7
        },
        item = item) {
    internal val image = item.image
    // The prefix is added only when feedType is exactly "topic"; any other feed type keeps its
    // title as it is.
    internal val title = if (item.feedType == "topic") {
        item.title.prefixWithHashtag()
    } else {
        item.title
    }
    internal val author = item.authorDisplayName
    internal val avatar = item.authorImage
}
