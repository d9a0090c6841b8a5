/*
 * Checks, under Robolectric, that a tap on a clickable span in an FLTextView runs the span's
 * onClick once, and only when the finger lifts. The view gets a real 400 by 100 layout so its text
 * has positions, then a down event and an up event land on the first character.
 */
package flipboard.util

import android.text.SpannableString
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLTextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LinkTouchListenerTest {
    @Test
    fun tapOnALinkInATextViewFollowsIt() {
        val view = FLTextView(Robolectric.buildActivity(FlipboardActivity::class.java).setup().get())
        var taps = 0
        // The span runs from 0 to 9, all nine characters of "read here", so any point on the text
        // hits it.
        view.text = SpannableString("read here").apply {
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    taps++
                }
            }, 0, 9, 0)
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 100)
        // Each event lands 2 pixels in from the text's top-left corner, past the padding, on the
        // link's first character.
        fun touch(action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.totalPaddingLeft + 2f, view.totalPaddingTop + 2f, 0))
        // The press on the link is taken, and the link follows only when the finger lifts.
        assertTrue(touch(MotionEvent.ACTION_DOWN))
        assertEquals(0, taps)
        assertTrue(touch(MotionEvent.ACTION_UP))
        assertEquals(1, taps)
    }
}
