package flipboard.service

import flipboard.model.FeedItem
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object FeedItemCache {
    /**
     * Keys and items are weak, so an entry can vanish once its item is unreachable (the item holds
     * its id). 200 is only the initial capacity.
     */
    private val cache = WeakHashMap<String, WeakReference<FeedItem>>(200)

    fun cacheItem(item: FeedItem): FeedItem? {
        // Returns the item previously cached under the same id, if any.
        return cache.put(item.id, WeakReference(item))?.get()
    }

    fun getCachedItem(id: String): FeedItem? {
        return cache[id]?.get()
    }
}
