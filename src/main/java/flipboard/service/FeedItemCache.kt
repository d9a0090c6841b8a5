package flipboard.service

import flipboard.model.FeedItem
import java.util.WeakHashMap

object FeedItemCache {
    /**
     * Keys are weak, so an entry can vanish once its id string is unreachable. 200 is only the
     * initial capacity.
     */
    private val cache = WeakHashMap<String, FeedItem?>(200)

    fun cacheItem(item: FeedItem): FeedItem? {
        // Returns the item previously cached under the same id, if any.
        return cache.put(item.id, item)
    }

    fun getCachedItem(id: String): FeedItem? {
        return cache[id]
    }
}
