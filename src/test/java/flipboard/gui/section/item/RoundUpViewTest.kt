/*
 * Binds RoundUpView with a lead child and two similar items and checks the layout order, the item
 * count and selection. It also checks that binding several times leaves the spacing of the similar
 * items unchanged.
 */
package flipboard.gui.section.item

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.Section
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoundUpViewTest {
    @Test
    fun roundupShowsItsChildAboveTheSimilarItems() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val roundUp = RoundUpView(activity)
        val child = TextView(activity).apply { text = "lead" }
        // A minimal ItemComponent whose view is the text view. Its other members return fixed
        // values or do nothing, since only the view gets placed.
        roundUp.setChildView(object : ItemComponent {
            override fun getView(): View = child
            override fun getItem() = FeedItem()
            override fun bind(section: Section, item: FeedItem) {}
            override fun setActionClickListener(actionId: Int, listener: View.OnClickListener) {}
            override fun setTopInset(inset: Int) = false
            override fun isSwipeable() = false
        })
        val similar = listOf(FeedItem().apply { title = "One" }, FeedItem().apply { title = "Two" })
        // The bound item carries the two similar items that feed the row, inside a plain topic
        // section.
        roundUp.bind(Section(TocSection("sid/topic/tech")), FeedItem().apply { similarItems = similar })
        activity.setContentView(roundUp)
        roundUp.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        roundUp.layout(0, 0, 480, 800)
        val row = roundUp.findViewById<RecyclerView>(R.id.similar_items_recycler_view)
        assertEquals(2, row.adapter!!.itemCount)
        // The row must start at or below the child's bottom, so the similar items sit beneath the
        // lead view.
        assertTrue(row.top >= child.bottom)
        // select(true) is expected to report true for a bound roundup.
        assertTrue(roundUp.select(true))
    }

    @Test
    fun aRoundupBoundAgainKeepsItsSpacing() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val roundUp = RoundUpView(activity)
        val similar = listOf(FeedItem().apply { title = "One" }, FeedItem().apply { title = "Two" })
        // Binding three times with the same data must not add spacing each time.
        repeat(3) { roundUp.bind(Section(TocSection("sid/topic/tech")), FeedItem().apply { similarItems = similar }) }
        val row = roundUp.findViewById<RecyclerView>(R.id.similar_items_recycler_view)
        row.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        row.layout(0, 0, 480, 200)
        // After three binds the first child still starts exactly one item_space from the row's
        // left, so the spacing was applied once.
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.item_space), row.getChildAt(0).left)
    }
}
