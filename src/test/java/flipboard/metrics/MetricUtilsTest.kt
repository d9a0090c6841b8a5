/*
 * Tests how metric labels are chosen and how likes and shares are matched to an account.
 */
package flipboard.metrics

import flipboard.iterators.Json
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.Metric
import flipboard.model.UserService
import flipboard.service.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MetricUtilsTest {
    @Test
    fun labelsFollowTypeAndCount() {
        assertEquals("Article", MetricUtils.displayName(Metric.TYPE_ARTICLES, 1))
        assertEquals("Likes", MetricUtils.displayName(Metric.TYPE_FAVORITE, 0))
        // For followers the label is empty, here with a count of three.
        assertEquals("", MetricUtils.displayName(Metric.TYPE_FOLLOWERS, 3))
        // With no displayName, the text comes from the type and the raw count. When displayName is
        // set, that name is shown instead.
        assertEquals("Magazines", Json.fromJson("""{"type":"magazineCount","raw":4}""", Metric::class.java).displayText())
        assertEquals("Mine", Json.fromJson("""{"type":"articles","displayName":"Mine"}""", Metric::class.java).displayText())
    }

    @Test
    fun likesAndSharesCountOnlyForLinkedAccounts() {
        val item = CommentaryResult.Item().apply {
            commentary = listOf(Commentary().apply { type = "like"; service = "flipboard"; userid = "7" })
        }
        // A like counts only when its service and user id match the account's. A different user id
        // or a null account gives false, and the like does not count as a share.
        val account = Account(UserService().apply { service = "flipboard"; userid = "7" })
        assertTrue(MetricUtils.hasLike(item, account))
        assertFalse(MetricUtils.hasShare(item, account))
        assertFalse(MetricUtils.hasLike(item, Account(UserService().apply { service = "flipboard"; userid = "8" })))
        assertFalse(MetricUtils.hasLike(item, null))
    }
}
