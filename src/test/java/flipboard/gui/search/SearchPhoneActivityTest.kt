package flipboard.gui.search

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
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

@RunWith(RobolectricTestRunner::class)
class SearchPhoneActivityTest : ServerTest() {
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** The result rows' titles, with the rows. */
    private fun rows(list: RecyclerView): List<Pair<String, View>> {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            (row.findViewById<TextView>(R.id.list_header_title) ?: row.findViewById<TextView>(R.id.list_item_title)).text.toString() to row
        }
    }

    @Test
    fun searchShowsTheServersResultsForTheTermAndOpensOne() {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SearchPhoneActivity.start(from, "trav")
        val activity = Robolectric.buildActivity(SearchPhoneActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val results = activity.findViewById<RecyclerView>(R.id.search_panel_results)
        await { rows(results).map { it.first } == listOf("Topics", "Travel") }
        activity.findViewById<EditText>(R.id.search_panel_input).setText("kitchen")
        await { rows(results).map { it.first } == listOf("Magazines", "Bo's kitchen") }
        rows(results)[1].second.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("sid/mag/bo1", opened.getStringExtra("extra_section_id"))
        activity.findViewById<EditText>(R.id.search_panel_input).setText(" ")
        await { results.adapter!!.itemCount == 0 }
    }
}
