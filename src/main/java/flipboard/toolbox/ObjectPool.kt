package flipboard.toolbox

class ObjectPool {
    private val maxSize = 6
    val items = ArrayList<Any>(maxSize + 1)

    @Synchronized
    fun recycle(reusable: Any) {
        items.add(reusable)
        // Keeps at most 6 items and drops the oldest when a seventh arrives.
        if (items.size > maxSize) {
            items.removeAt(0)
        }
    }
}
