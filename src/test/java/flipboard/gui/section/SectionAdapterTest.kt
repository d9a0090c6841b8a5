/*
 * A plain Robolectric test of SectionAdapter with no server. It builds a header row, an icon row
 * and a content row, creates and binds a view holder for each position by its view type, and
 * checks which views are visible and that the row clicks call the given lambdas in order.
 */
package flipboard.gui.section

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SectionAdapterTest {
    @Test
    fun rowsBindTheirItemsAndActions() {
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        val taps = ArrayList<String>()
        val adapter = SectionAdapter().apply {
            // The icon row has a null description and an "add" click action. The content row
            // passes 40 and true among its arguments and has an "open" click action.
            items = listOf(HeaderItem("Sources"), IconItem(R.drawable.attribution_badge_tweet, "Add sources", null) { taps.add("add") },
                    ContentItem("Science", "Topic", "twitter", null, 40, true, { taps.add("open") }))
        }
        // Each holder is created for the view type of its position and bound at once, as the
        // RecyclerView would do.
        val holders = adapter.items.indices.map { position ->
            adapter.onCreateViewHolder(parent, adapter.getItemViewType(position)).also { adapter.onBindViewHolder(it, position) }
        }
        val header = holders[0].itemView
        assertEquals("Sources", header.findViewById<TextView>(R.id.list_header_title).text.toString())
        // This header was given only a title, and its action view is hidden.
        assertEquals(View.GONE, header.findViewById<TextView>(R.id.list_header_action).visibility)
        // The null description leaves the icon row's description view hidden.
        assertEquals(View.GONE, holders[1].itemView.findViewById<TextView>(R.id.list_item_description).visibility)
        holders[1].itemView.performClick()
        val content = holders[2].itemView
        // The content row shows its icon badge and hides its action view.
        assertEquals(View.VISIBLE, content.findViewById<View>(R.id.list_item_icon_badge).visibility)
        assertEquals(View.GONE, content.findViewById<View>(R.id.list_item_action).visibility)
        content.performClick()
        // The taps are recorded in click order: the icon row first, then the content row.
        assertEquals(listOf("add", "open"), taps)
    }
}
