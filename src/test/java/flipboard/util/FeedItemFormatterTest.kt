/*
 * Checks byline and relative-time text against times that secondsAgo derives from the current
 * clock in Unix seconds.
 */
package flipboard.util

import android.graphics.Color
import flipboard.model.FeedItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FeedItemFormatterTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private fun secondsAgo(seconds: Long) = System.currentTimeMillis() / 1000 - seconds

    @Test
    fun bylineTellsTheAuthorAndHowLongAgo() {
        val item = FeedItem().apply {
            authorDisplayName = "Ann Lee"
            // 90 minutes ago shows as 1h, so partial hours are dropped.
            dateCreated = secondsAgo(90 * 60)
        }
        assertEquals("By Ann Lee • 1h", item.buildByline(context, Color.BLUE).toString())
        // 36 h ago shows as "yesterday", 84 h (3.5 days) as "3d", and 8 days as the full date that
        // formatDateTime gives.
        assertEquals("yesterday", formatTimeAgo(secondsAgo(36 * 3600), context).toString())
        assertEquals("3d", formatTimeAgo(secondsAgo(84 * 3600), context).toString())
        assertEquals(formatDateTime(secondsAgo(8 * 86400), context).toString(), formatTimeAgo(secondsAgo(8 * 86400), context).toString())
    }
}
