/*
 * Checks that an FLTextView built in code with a null attribute set gets the typeface that
 * FlipboardManager returns for the weight "normal".
 */
package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FLTextViewTest {
    @Test
    fun aTextViewMadeInCodeWithoutAttributesTakesTheNormalFace() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        assertEquals(FlipboardManager.instance.getTypefaceForWeight("normal"), FLTextView(activity, null).typeface)
    }
}
