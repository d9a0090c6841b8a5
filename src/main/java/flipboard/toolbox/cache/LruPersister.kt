/*
 * Puts a ten-entry in-memory LRU cache in front of another Persister. Saves land in memory at once
 * and reach the wrapped persister on a background AsyncTask. Loads check memory first and cache
 * any value found, and remove and clear act on both layers.
 */
package flipboard.toolbox.cache

import android.os.AsyncTask
import android.util.LruCache
import java.lang.reflect.Type

class LruPersister(private val persister: Persister): Persister {
    private val memoryCache = LruCache<String, Any?>(10)

    override fun save(key: String, `object`: Any) {
        memoryCache.put(key, `object`)
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                persister.save(key, `object`)
                return null
            }
        }.execute()
    }

    override fun <T> load(key: String, type: Class<T>): T? {
        // A memory hit skips the wrapped persister, so a load just after save sees the value
        // before the background write finishes.
        val value = memoryCache.get(key) ?: persister.load(key, type)
        value?.let { memoryCache.put(key, it) }
        @Suppress("UNCHECKED_CAST")
        return value as T?
    }

    override fun <T> load(key: String, type: Type): T? {
        val value = memoryCache.get(key) ?: persister.load<T>(key, type)
        value?.let { memoryCache.put(key, it) }
        @Suppress("UNCHECKED_CAST")
        return value as T?
    }

    override fun remove(key: String) {
        memoryCache.remove(key)
        persister.remove(key)
    }

    override fun clear() {
        memoryCache.evictAll()
        persister.clear()
    }

    override fun getDump(): Map<String, Any> = persister.dump
}
