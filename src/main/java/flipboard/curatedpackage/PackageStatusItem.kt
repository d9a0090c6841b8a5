/*
 * Turns a status item into a package row, passing 11 and the item to the base class. Every display
 * field is read once, when the row is built.
 */
package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.StatusItem
import flipboard.service.FlipboardManager

internal class PackageStatusItem(item: StatusItem<FeedItem>, private val index: Int?) : PackageItem<StatusItem<FeedItem>>(11, item) {
    val text: String? = item.text
    /**
     * A null index gives no label, and index 3 gives "3.".
     */
    val numberLabel: String? = index?.let { "$it." }
    val sectionLinks = item.sectionLinks
    val createdAt: Long? = item.dateCreated
    /**
     * Looked up when the row is built, from the config for the item's service. It is null when no
     * config comes back for that service.
     */
    val iconUrl: String? = FlipboardManager.instance.getConfigService(item.service)?.iconAttributionGrayURL
    val authorImage = item.authorImage
    val authorName: String? = item.authorDisplayName
    val authorUsername: String? = item.authorUsername
    val sourceUrl: String? = item.sourceUrl
}
