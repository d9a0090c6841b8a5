/*
 * Checks that two section links differing only in the case of type and remote id count as one set
 * element, which needs equals and hashCode to ignore case alike.
 */
package flipboard.model

import org.junit.Assert.assertEquals
import org.junit.Test

class FeedSectionLinkTest {
    @Test
    fun linksDifferingOnlyInCaseAreOneInASet() {
        val links = setOf(FeedSectionLink().apply { type = "Magazine"; remoteid = "flipboard/mag/ABC" },
                FeedSectionLink().apply { type = "magazine"; remoteid = "flipboard/mag/abc" })
        assertEquals(1, links.size)
    }
}
