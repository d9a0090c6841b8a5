/*
 * Checks LazyProperty, which runs its initializer only while the property is unset, and
 * ObjectPool's limits on total size, per-key count and keys kept.
 */
package flipboard.toolbox

import org.junit.Assert.assertEquals
import org.junit.Test

class ToolboxTest {
    private var calls = 0
    /**
     * The initializer counts its runs, so the test can check it ran only once.
     */
    private var lazy: String by LazyProperty { calls++; "made" }

    @Test
    fun lazyPropertyRunsItsInitializerOnlyWhenUnset() {
        assertEquals("made", lazy)
        assertEquals("made", lazy)
        lazy = "set"
        assertEquals("set", lazy)
        // Only the first read ran the initializer; the second read and the assignment did not.
        assertEquals(1, calls)
    }

    @Test
    fun objectPoolDropsTheOldestPastSix() {
        // With these arguments the pool holds six items, so recycling seven drops 1, the oldest.
        val pool = ObjectPool<String>(1, 3)
        (1..7).forEach { pool.recycle(it) }
        assertEquals((2..7).toList(), pool.items)
    }

    @Test
    fun objectPoolKeepsItsLimitPerKeyAndItsNewestKeys() {
        // A third release for "a" is past the key's limit and is dropped, and obtain returns the
        // newest release first. Once "b" is released after "a", the entry for "a" is gone, so only
        // the newest key is kept.
        val pool = ObjectPool<String>(1, 2)
        (1..3).forEach { pool.release("a", it) }
        assertEquals(2, pool.obtain(Integer::class.java, "a"))
        assertEquals(1, pool.obtain(Integer::class.java, "a"))
        assertEquals(null, pool.obtain(Integer::class.java, "a"))
        pool.release("a", 1)
        pool.release("b", 2)
        assertEquals(null, pool.obtain(Integer::class.java, "a"))
        assertEquals(2, pool.obtain(Integer::class.java, "b"))
    }
}
