package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink

/**
 * Small, Medium and Large posts map to view types 8, 9 and 10, kept apart from the section types
 * 5–7.
 */
internal abstract class PackagePostItem<T : ValidItem<FeedItem>>(
        item: T,
        size: ValidItem.Size,
        internal val label: Int?) : PackageItem<T>(
        viewType = when (size) {
            ValidItem.Size.Small -> 8
            ValidItem.Size.Medium -> 9
            ValidItem.Size.Large -> 10
        },
        item = item) {
    // Null means no images; the holder then shows a single grey placeholder instead.
    abstract val images: List<ValidImage>?
    abstract val title: String
    abstract val sectionLink: ValidSectionLink?
    abstract val authorName: String?
    abstract val excerpt: String?
    abstract val isVideo: Boolean
    abstract val isPremium: Boolean
}
