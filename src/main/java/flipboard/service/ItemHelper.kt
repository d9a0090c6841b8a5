package flipboard.service

import flipboard.model.FeedItem
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * What items stand for, and counts of the article content served from the app's caches, by kind.
 */
object ItemHelper {
    @JvmField val imageCount = AtomicInteger()
    @JvmField val imageBytes = AtomicLong()
    @JvmField val flipmagCount = AtomicInteger()
    @JvmField val flipmagBytes = AtomicLong()
    @JvmField val rssCount = AtomicInteger()
    @JvmField val rssBytes = AtomicLong()
    @JvmField val otherCount = AtomicInteger()
    @JvmField val otherBytes = AtomicLong()

    /** The item whose content item shows: the one it refers to, or itself. */
    @JvmStatic
    fun getBackingItem(item: FeedItem?): FeedItem? = item?.primaryItem

    /** Whether an ad placed the item. */
    @JvmStatic
    fun isSponsored(item: FeedItem?): Boolean = item?.flintAd != null
}
