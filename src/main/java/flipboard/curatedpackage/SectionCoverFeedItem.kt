/*
 * A package row that exposes a section cover item, plus whether to show a header, and copies the
 * cover's image, title, description and author fields into read-only properties.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink

class SectionCoverFeedItem(val coverItem: SectionCoverItem<FeedItem>, val showHeader: Boolean) : PackageRow(0) {
    val image: ValidImage? = coverItem.image
    val title: String? = coverItem.title
    val description: String? = coverItem.description
    val authorLink: ValidSectionLink? = coverItem.authorSectionLink
    val authorImage: ValidImage? = coverItem.authorImage
}
