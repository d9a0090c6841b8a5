/*
 * Measures and lays out a SectionScrubber away from its parent's origin and checks where its audio
 * child lands.
 */
package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SectionScrubberTest {
    @Test
    fun aScrubberPlacedRightOfItsParentsEdgeKeepsItsChildrenInside() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val scrubber = SectionScrubber(activity)
        // Width is fixed at 480 and height may be at most 100, so measuredHeight below is whatever
        // the scrubber asks for within that cap.
        scrubber.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST))
        // Placing it at left 100 rather than 0 means a child placed in the parent's coordinates
        // would show a left of 100 or more instead of 0.
        scrubber.layout(100, 0, 580, scrubber.measuredHeight)
        // Children are placed in the scrubber's own coordinates, from its left edge.
        assertEquals(0, scrubber.findViewById<View>(R.id.section_scrubber_audio).left)
    }
}
