/*
 * Robolectric tests of the section screen, run against the test server that ServerTest provides.
 * open starts a plain FlipboardActivity, lets SectionLauncher start the section from it, and
 * builds SectionActivity from the intent that was recorded. texts and find walk the view tree
 * depth-first, to collect the shown strings or to reach the first view of a given type. Loading is
 * asynchronous, so each test polls with await before it checks the views.
 */
package flipboard.activities

import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import flipboard.service.await

@RunWith(RobolectricTestRunner::class)
class SectionActivityTest : ServerTest() {
    /** Opens the section as a tap on it does: the launcher's intent starts the screen. */
    private fun open(remoteId: String): SectionActivity {
        // This activity is only a starting point: launch needs an activity, and its shadow records
        // the intent that the launcher starts.
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forRemoteId(remoteId).launch(from, "test")
        // Building the screen from the recorded intent gives it every extra the launcher set, so
        // it starts as it would after a real tap.
        return Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    /**
     * Collects text in child order, depth-first; views that are neither a TextView nor a group add
     * nothing, so an empty group gives an empty list.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pre-order search: the view itself counts if it matches, otherwise the first match among its
     * children in index order wins; null if none matches.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it), type) }.firstOrNull() }

    @Test
    fun modernLayoutListsTheFeedAndLoadsMoreNearTheEnd() {
        // Written with commit, so the value is stored before the screen starts and reads it; the
        // test expects "2" to give the list layout rather than pages.
        manager.sharedPreferences.edit().putString("pref_key_section_layout_display_style", "2").commit()
        val activity = open("sid/topic/tech")
        // The screen shows once the feed's first page (3 items) is in; binding near its end asks for the next 2, then the end spacer follows.
        await { find(activity.findViewById(R.id.section_main_container), RecyclerView::class.java)?.adapter?.itemCount == 6 }
        val list = find(activity.findViewById(R.id.section_main_container), RecyclerView::class.java)!!
        // RecyclerView creates no child views until it is measured and laid out. A 4000 px frame
        // leaves room for all the rows, so texts sees them all and not just the first screenful.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        val shown = texts(list)
        listOf("Chips get smaller", "Batteries last longer", "What are you reading today?", "Robots in the kitchen", "#Science").forEach {
            assertTrue("$it in $shown", it in shown)
        }
        // Five ids in order show that the second page was added after the first and did not
        // replace it.
        assertEquals(listOf("item-1", "item-2", "item-3", "item-4", "item-5"), activity.getFeedItems()!!.map { it.id })
    }

    @Test
    fun classicLayoutShowsTheItemsAsPages() {
        // No layout preference is written here, and the test expects the paged layout to appear.
        val activity = open("sid/topic/tech")
        // Pages are added after the adapter, so the test waits for both a page count and an actual
        // child before it reads getChildAt(0).
        await { activity.findViewById<ViewPager>(R.id.section_view_pager)?.let { it.adapter!!.count > 0 && it.childCount > 0 } == true }
        val pager = activity.findViewById<ViewPager>(R.id.section_view_pager)
        val firstPage = texts(pager.getChildAt(0))
        assertTrue("$firstPage", "Chips get smaller" in firstPage)
        assertEquals("Technology", activity.findViewById<Toolbar>(R.id.section_view_toolbar).title)
    }

    @Test
    fun aLoadedSectionShowsAtOnceAndAFailedOneDropsTheSpinner() {
        val first = open("sid/topic/tech")
        await { first.findViewById<ViewPager>(R.id.section_view_pager) != null }
        // The section loaded by the first open is reused. The loading view is already GONE right
        // after setup, with no waiting.
        val again = open("sid/topic/tech")
        assertEquals(View.GONE, again.findViewById<View>(R.id.section_main_loading).visibility)
        assertNotNull(again.findViewById<ViewPager>(R.id.section_view_pager))
        val failed = open("sid/topic/unknown")
        await { failed.findViewById<ViewPager>(R.id.section_view_pager) != null }
        // After the failure the loading view has been taken out of the hierarchy, so findViewById
        // returns null and not a hidden view.
        assertEquals(null, failed.findViewById<View>(R.id.section_main_loading))
        assertEquals(0, failed.findViewById<ViewPager>(R.id.section_view_pager).adapter!!.count)
        assertEquals(1, failed.supportFragmentManager.fragments.size)
    }
}
