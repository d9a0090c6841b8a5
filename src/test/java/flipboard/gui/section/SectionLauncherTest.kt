/*
 * Launches a section by remote id from a plain activity and checks the intent that results, with
 * the server-backed `manager` inherited from ServerTest. Robolectric records the start instead of
 * running it. The test reads the started intent back from the activity's shadow and checks its
 * target class and extras.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionLauncherTest : ServerTest() {
    @Test
    fun launchOpensTheSectionScreenForTheUsersSection() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forRemoteId("sid/topic/tech").launch(activity, "toc")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, intent.component!!.className)
        assertEquals("sid/topic/tech", intent.getStringExtra("extra_section_id"))
        assertEquals("toc", intent.getStringExtra("extra_nav_from"))
        assertFalse(intent.hasExtra("extra_initial_page_index"))
        // Passing true as the default means a missing extra would fail this check, so the intent
        // must carry the flag set to false.
        assertFalse(intent.getBooleanExtra("should_finish_other_section_activities", true))
        assertEquals("flipboard", manager.user.findSectionByRemoteId("sid/topic/tech")!!.info.service)
    }
}
