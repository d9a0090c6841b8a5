package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import okhttp3.HttpUrl

/**
 * True only when the item and its image both allow saving and the source host is not blacklisted.
 * A missing sourceURL returns false. An unparseable URL skips the blacklist check.
 */
fun FeedItem.isSaveAllowed(): Boolean {
    val image = availableImage
    var allowed = canSaveImage && image != null && image.canSaveImage

    val sourceUrl = sourceURL ?: return false
    val host = HttpUrl.parse(sourceUrl)?.host()
    if (host != null) {
        val hostUrl = host.toLowerCase().replace("www.".toRegex(), "")
        val blacklist = ConfigLoader.loadCurrentConfig().photoSaveDomainBlacklist
        if (blacklist.any { hostUrl == it.replace("www.".toRegex(), "") }) {
            allowed = false
        }
    }

    return allowed
}
