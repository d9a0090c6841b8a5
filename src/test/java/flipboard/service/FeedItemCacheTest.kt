/*
 * Checks that FeedItemCache holds items weakly: once nothing else refers to an item, repeated
 * garbage collection for up to 10 s clears its entry.
 */
package flipboard.service

import flipboard.model.FeedItem
import org.junit.Assert.assertNull
import org.junit.Test

class FeedItemCacheTest {
    private fun cacheItem() {
        // The id is built with a StringBuilder so it is a fresh String object, not the interned
        // literal that the lookups share.
        FeedItemCache.cacheItem(FeedItem().apply { id = StringBuilder("video-1").toString() })
    }

    @Test
    fun anItemHeldNowhereElseIsLetGo() {
        cacheItem()
        val deadline = System.currentTimeMillis() + 10_000
        while (FeedItemCache.getCachedItem("video-1") != null && System.currentTimeMillis() < deadline) System.gc()
        assertNull(FeedItemCache.getCachedItem("video-1"))
    }
}
