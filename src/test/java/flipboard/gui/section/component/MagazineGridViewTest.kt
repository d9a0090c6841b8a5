/*
 * Fills a MagazineGridView with two magazine group items, shows its recycler, and checks the
 * tiles' titles in order and that tapping a tile launches that magazine's section.
 */
package flipboard.gui.section.component

import android.os.Looper
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.MagazineTileView
import flipboard.model.Magazine
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MagazineGridViewTest : ServerTest() {
    @Test
    fun tilesShowTheMagazinesAndATapOpensOne() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val grid = MagazineGridView(activity)
        grid.items = listOf("bo1" to "Bo's kitchen", "bo2" to "Bo's garden").map { (id, title) ->
            GroupItem(Magazine().apply { remoteid = "sid/mag/$id"; this.title = title; feedType = "magazine"; service = "flipboard" })
        }
        // A fixed 1000 by 1000 size lets the recycler lay out both tiles, and idling the main
        // looper next runs the pending layout so the children exist.
        activity.setContentView(grid.recyclerView, ViewGroup.LayoutParams(1000, 1000))
        shadowOf(Looper.getMainLooper()).idle()
        // Each child is cast to MagazineTileView, so a row of any other view type fails here.
        val tiles = (0 until grid.recyclerView.childCount).map { grid.recyclerView.getChildAt(it) as MagazineTileView }
        assertEquals(listOf("Bo's kitchen", "Bo's garden"), tiles.map { it.titleTextView.text.toString() })
        // Tapping the second tile checks that the click maps to that tile's own item and not the
        // first.
        tiles[1].performClick()
        assertEquals("sid/mag/bo2", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))
    }
}
