/*
 * Checks that Log.get gives one instance per tag, that nothing is written before enabled is set,
 * and how long lines are split under the "flip" tag.
 */
package flipboard.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LogTest {
    @Test
    fun enabledLogsWriteChunkedLines() {
        val log = Log.get("net")
        assertSame(log, Log.get("net"))
        log.info("dropped %s", 1)
        log.enabled = true
        log.info("%s", "x".repeat(2100))
        val lines = ShadowLog.getLogsForTag("flip").map { it.msg }.filter { it.startsWith("net: ") || it.startsWith("x") }
        assertTrue(lines.none { it.contains("dropped") })
        // "net: " plus 2100 x's is 2105 characters, which the log writes as one line of 2048 and
        // one of 57.
        assertEquals(listOf(2048, 57), lines.map { it.length })
        assertTrue(lines[0].startsWith("net: x"))
        // With 4, only the last four characters show, behind four stars.
        assertEquals("****6789", Log.maskValue(4, "123456789"))
        assertEquals("*12", Log.maskValue(4, "12"))
    }
}
