package flipboard.toolbox

import org.junit.Assert.assertEquals
import org.junit.Test

class ToolboxTest {
    private var calls = 0
    private var lazy: String by LazyProperty { calls++; "made" }

    @Test
    fun lazyPropertyRunsItsInitializerOnlyWhenUnset() {
        assertEquals("made", lazy)
        assertEquals("made", lazy)
        lazy = "set"
        assertEquals("set", lazy)
        assertEquals(1, calls)
    }

    @Test
    fun objectPoolDropsTheOldestPastSix() {
        val pool = ObjectPool()
        (1..7).forEach { pool.recycle(it) }
        assertEquals((2..7).toList(), pool.items)
    }
}
