/*
 * Checks that AutoScrollCarousel pages through its cards on a timer, stops when asked and resumes
 * after a touch. Time is advanced by idling the main looper for set durations, so the scheduled
 * page changes run without real waiting.
 */
package flipboard.gui.section.item

import android.os.Looper
import android.view.MotionEvent
import flipboard.activities.FlipboardActivity
import flipboard.model.ConfigSection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AutoScrollCarouselTest {
    @Test
    fun cardsWrapAroundEveryFiveSeconds() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val carousel = AutoScrollCarousel(activity)
        carousel.setCardSections(listOf("A", "B", "C").map { name -> ConfigSection().apply { title = name } })
        // Three cards give an adapter count of five, two more than the cards, which the
        // wrap-around paging uses.
        assertEquals(5, carousel.adapter!!.count)
        activity.setContentView(carousel)
        carousel.startAutoScroll(0)
        // The expected pages show that a zero start delay moves from page 1 to page 2 within 100
        // ms, and each later move comes five seconds after the one before.
        assertEquals(1, carousel.currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(2, carousel.currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(3, carousel.currentItem)
        carousel.stopAutoScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // After stopAutoScroll, ten seconds pass with no page change.
        assertEquals(3, carousel.currentItem)
    }

    @Test
    fun cardsMoveOnAgainAfterADragTheListTakesOver() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val carousel = AutoScrollCarousel(activity)
        carousel.setCardSections(listOf("A", "B", "C").map { name -> ConfigSection().apply { title = name } })
        activity.setContentView(carousel)
        shadowOf(Looper.getMainLooper()).idle()
        // A down followed by a cancel stands for a drag the list takes over, and six seconds later
        // the carousel has moved one page on, so auto scroll resumed.
        carousel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        carousel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(2, carousel.currentItem)
    }
}
