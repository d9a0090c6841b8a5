/*
 * Checks FLMediaViewGroup.bindItems: selecting the group marks each bound tile selected, and
 * binding again replaces the click listener rather than keeping the first one.
 */
package flipboard.gui

import android.graphics.drawable.ColorDrawable
import android.view.View
import flipboard.activities.FlipboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FLMediaViewGroupTest {
    private val activity by lazy { Robolectric.buildActivity(FlipboardActivity::class.java).setup().get() }

    /**
     * A tile built from a plain ColorDrawable, which is enough to bind without loading an image.
     */
    private fun tile() = FLMediaViewGroup.MediaItem.DrawableItem(ColorDrawable())

    @Test
    fun selectingTheGroupSelectsItsBoundTiles() {
        val group = FLMediaViewGroup(activity)
        group.bindItems(List(4) { tile() }, null, null)
        group.select(true)
        assertEquals(4, group.childCount)
        assertTrue((0 until group.childCount).all { group.getChildAt(it).isSelected })
    }

    @Test
    fun aTileBoundAgainClicksThroughItsNewListener() {
        val group = FLMediaViewGroup(activity)
        val clicked = mutableListOf<String>()
        group.bindItems(listOf(tile()), View.OnClickListener { clicked += "old" }, null)
        group.bindItems(listOf(tile()), View.OnClickListener { clicked += "new" }, null)
        group.getChildAt(0).performClick()
        // Only the second listener may fire; an old listener left on the tile would add "old"
        // here.
        assertEquals(listOf("new"), clicked)
    }
}
