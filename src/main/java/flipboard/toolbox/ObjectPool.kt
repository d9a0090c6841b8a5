package flipboard.toolbox

/**
 * Keeps released objects by key for reuse: at most maxPerKey under each key and at most maxKeys
 * keys, the oldest key leaving first.
 */
class ObjectPool<K>(private val maxKeys: Int, private val maxPerKey: Int) {
    private val maxSize = 6
    val items = ArrayList<Any>(maxSize + 1)
    private val pools = LinkedHashMap<K, ArrayList<Any>>()

    @Synchronized
    fun recycle(reusable: Any) {
        items.add(reusable)
        // Keeps at most 6 items and drops the oldest when a seventh arrives.
        if (items.size > maxSize) {
            items.removeAt(0)
        }
    }

    /** An object released under key, now taken out of the pool, or null when none is kept. */
    @Synchronized
    fun <T> obtain(type: Class<T>, key: K): T? {
        val pool = pools[key]
        return if (pool.isNullOrEmpty()) null else type.cast(pool.removeAt(pool.size - 1))
    }

    @Synchronized
    fun release(key: K, reusable: Any) {
        val pool = pools.getOrPut(key) { ArrayList() }
        if (pool.size < maxPerKey) pool.add(reusable)
        if (pools.size > maxKeys) pools.remove(pools.keys.first())
    }
}
