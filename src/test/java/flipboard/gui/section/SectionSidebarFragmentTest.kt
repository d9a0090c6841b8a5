/*
 * Opens a profile section, waits for its side pane to show a list, and checks that the one
 * magazine row shows its title and opens that magazine when tapped. The SectionActivity is built
 * from the intent that the first launch recorded, so it gets the same extras a real start would.
 */
package flipboard.gui.section

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import flipboard.service.await

@RunWith(RobolectricTestRunner::class)
class SectionSidebarFragmentTest : ServerTest() {
    @Test
    fun profileSideScreenListsItsMagazinesAndOpensOne() {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forRemoteId("flipboard/user/1003").launch(from, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // The side pane fragment is attached later, so the test polls with await instead of
        // checking once.
        await { activity.supportFragmentManager.findFragmentById(R.id.section_main_side_pane) is SectionSidebarFragment }
        val list = activity.supportFragmentManager.findFragmentById(R.id.section_main_side_pane)!!.view as RecyclerView
        // The list fills only after its data arrives, and exactly one row is expected for this
        // profile.
        await { list.childCount == 1 }
        assertEquals("Bo's kitchen", (list.getChildAt(0) as TextView).text.toString())
        list.getChildAt(0).performClick()
        assertEquals("sid/mag/bo1", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))
    }
}
