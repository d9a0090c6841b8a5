/*
 * Checks that FLSearchEditText keeps its text when a tap lands on a right compound drawable that
 * was set by hand, with no clear button shown.
 */
package flipboard.gui

import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FLSearchEditTextTest {
    @Test
    fun aTouchOnItsOwnRightIconKeepsTheTextWithoutAClearButton() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val field = FLSearchEditText(activity)
        field.setText("news")
        // A 40 by 40 drawable set as the right icon by hand, so the tap lands on an icon the field
        // did not add itself.
        field.setCompoundDrawables(null, null, ColorDrawable().apply { setBounds(0, 0, 40, 40) }, null)
        activity.setContentView(field, ViewGroup.LayoutParams(400, 100))
        field.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        field.layout(0, 0, 400, 100)
        val now = SystemClock.uptimeMillis()
        // x = 390 in a 400 px wide field lies inside the 40 px drawable at the right edge, and the
        // down and up pair make a tap there.
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 390f, 50f, 0))
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 390f, 50f, 0))
        assertEquals("news", field.text.toString())
    }
}
