/*
 * Tests MediaControllerView with a fixed stub player, whose position, duration and state are set
 * values. The first test checks that the remaining time and the bar follow the player and that a
 * drag becomes a seekTo call. The second test counts reads of isPlaying to detect repeated
 * updates, and checks that they stop once the view is removed, even after show was called twice.
 */
package flipboard.ads

import android.app.Activity
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import flipboard.service.await
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MediaControllerViewTest {
    /** A quarter into a 20 s video, the controls show the 15 s left and a quarter of the bar; a drag to half seeks to 10 s. */
    @Test
    fun controlsShowTheTimeLeftAndSeekWithinTheVideo() {
        // Every seekTo position the controls send is recorded, so the test can check the value a
        // drag produces.
        val seeks = ArrayList<Int>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controls = MediaControllerView(activity, object : MediaControllerView.MediaPlayerController {
            override fun start() {}
            override fun seekTo(newPosition: Int) { seeks.add(newPosition) }
            override fun pause() {}
            override fun stopPlayback() {}
            override val currentPosition = 5_000
            override val duration = 20_000
            override val isPlaying = true
            override val bufferPercentage = 50
        })
        activity.setContentView(controls)
        controls.show()
        val time = controls.findViewById<TextView>(R.id.media_controller_time)
        // Time left is 20000 - 5000 = 15000 ms, shown as minus minutes:seconds.
        await { time.text == "-00:15" }
        val bar = controls.findViewById<SeekBar>(R.id.media_controller_seek_bar)
        // Progress is position over duration, scaled to max: 5000 / 20000 gives a quarter of max.
        assertEquals(bar.max / 4, bar.progress)
        // fromUser is true, as for a real drag. Half of max maps to 20000 / 2 = 10000 ms.
        controls.seekBarListener.onProgressChanged(bar, bar.max / 2, true)
        assertEquals(listOf(10_000), seeks)
    }

    /** Shown more than once, the controls stop updating once they leave the screen. */
    @Test
    fun controlsShownTwiceStopUpdatingOnceRemoved() {
        var reads = 0
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controls = MediaControllerView(activity, object : MediaControllerView.MediaPlayerController {
            override fun start() {}
            override fun seekTo(newPosition: Int) {}
            override fun pause() {}
            override fun stopPlayback() {}
            override val currentPosition = 5_000
            override val duration = 20_000
            // Each read counts as one update pass, so the counter tracks how often the controls
            // refresh.
            override val isPlaying get() = false.also { reads++ }
            override val bufferPercentage = 50
        })
        activity.setContentView(controls)
        controls.show()
        controls.show()
        // More than four reads shows the updates repeat instead of running only once per show.
        await { reads > 4 }
        (controls.parent as ViewGroup).removeView(controls)
        ShadowLooper.idleMainLooper()
        // Idling once after removal lets any update already due run first, so the snapshot is
        // taken from a settled state.
        val readsWhenRemoved = reads
        Thread.sleep(500)
        ShadowLooper.idleMainLooper()
        // An unchanged count after 500 ms and another idle shows that no update from either show
        // call is still scheduled.
        assertEquals(readsWhenRemoved, reads)
    }
}
