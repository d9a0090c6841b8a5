/*
 * Starts two activities and then stops both, checking ForegroundTracker's events. Both starts emit
 * Started, and only the second stop emits a non-Started event, which carries the last activity.
 * The activity count is reset first so activities left by other tests do not count.
 */
package flipboard.toolbox

import flipboard.activities.FlipboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForegroundTrackerTest {
    @Test
    fun activitiesStartAndStopTheApp() {
        ForegroundTracker.setActivityCount(0)
        val events = ArrayList<ForegroundTracker.ForegroundEvent>()
        val subscription = ForegroundTracker.observeEvents().subscribe { events.add(it) }
        val first = Robolectric.buildActivity(FlipboardActivity::class.java).setup()
        val second = Robolectric.buildActivity(FlipboardActivity::class.java).setup()
        first.pause().stop()
        // Stopping one of two started activities adds no event.
        assertEquals(2, events.size)
        second.pause().stop()
        subscription.unsubscribe()
        assertEquals(listOf(true, true, false), events.map { it is ForegroundTracker.ForegroundEvent.Started })
        assertSame(second.get(), events.last().activity)
        assertFalse(ForegroundTracker.isAnyActivityStarted())
    }
}
