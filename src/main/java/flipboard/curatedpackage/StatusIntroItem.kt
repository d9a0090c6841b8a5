package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.StatusItem

/**
 * A status styled "intro": the text that opens a feed or a group.
 */
internal class StatusIntroItem(item: StatusItem<FeedItem>) : PackageItem<StatusItem<FeedItem>>(4, item) {
    val text: String = item.text
}
