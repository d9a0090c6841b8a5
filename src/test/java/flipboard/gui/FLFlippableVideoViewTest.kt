/*
 * Exercises FLFlippableVideoView under Robolectric's ShadowMediaPlayer. The tests cover autoplay,
 * muting through the volume icon, watched-time counting across repeated play, backgrounding and
 * the video's end, and the hand-off of the surface to the player. Each case registers a 10 000 ms
 * media entry for the URL so the shadow player can prepare it. The main looper is then idled, and
 * idleFor advances the clock by the stated amounts. SurfaceKeepingMediaPlayer records the surface
 * that the platform player is given.
 */
package flipboard.gui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import flipboard.activities.FlipboardActivity
import flipboard.service.ServerTest
import flipboard.toolbox.ForegroundTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FLFlippableVideoViewTest : ServerTest() {
    @Test
    fun anActivePageAutoplaysMutedAndTheIconUnmutes() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val url = "https://videos.example/loop.mp4"
        // MediaInfo(10_000, 0) gives a 10 000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(10_000, 0))
        val view = FLFlippableVideoView(activity)
        activity.setContentView(view)
        view.setAutoPlay(true)
        view.setMuted(true)
        view.setIconVisible(true)
        view.select(true)
        view.setVideoUrl(url)
        shadowOf(Looper.getMainLooper()).idle()
        val player = shadowOf(view.mediaPlayer)
        assertTrue(view.mediaPlayer.isPlaying)
        // A left volume of 0 means muted; clicking child 1 must raise it to 1.
        assertEquals(0f, player.leftVolume)
        view.getChildAt(1).performClick()
        assertEquals(1f, player.leftVolume)
        // Deselecting the page pauses playback.
        view.select(false)
        assertTrue(!view.mediaPlayer.isPlaying)
    }

    /** Played again while playing, then sent to the background, the view counts each second watched once. */
    @Test
    fun watchedTimeCountsEachPlayedSecondOnce() {
        val view = shownView()
        view.setDurationCallback {}
        view.setVideoUrl(url)
        shadowOf(Looper.getMainLooper()).idle()
        view.play()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // This second play comes while the video is already playing and must not start a second
        // count: two idled seconds give 2 000 ms, not more.
        view.play()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Backgrounding stops the count, so the five seconds idled afterwards add nothing to the 2
        // 000 ms.
        ForegroundTracker.dispatchStopped()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(2_000L, view.totalWatchedTime)
    }

    /** A video played to its end stops counting watched time there. */
    @Test
    fun watchedTimeStopsAtTheEnd() {
        val view = shownView()
        view.setDurationCallback {}
        view.setVideoUrl(url)
        shadowOf(Looper.getMainLooper()).idle()
        view.play()
        // Fifteen idled seconds run past the 10 000 ms duration, and the count stops at the end,
        // giving 10 000 rather than 15 000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(10_000L, view.totalWatchedTime)
    }

    /** The volume icon tapped before a video is set mutes the video that then plays. */
    @Test
    fun theIconTappedBeforeAVideoMutesIt() {
        val view = shownView()
        view.setIconVisible(true)
        // Clicked while no video is set, so the mute choice must be kept until setVideoUrl brings
        // up a player, which then plays at volume 0.
        view.getChildAt(1).performClick()
        view.setAutoPlay(true)
        view.select(true)
        view.setVideoUrl(url)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(view.mediaPlayer.isPlaying)
        assertEquals(0f, shadowOf(view.mediaPlayer).leftVolume)
    }

    /** A video set while the view's surface is there plays on that surface. */
    @Test
    @Config(shadows = [SurfaceKeepingMediaPlayer::class])
    fun aVideoSetWhileTheSurfaceIsThereGetsIt() {
        val view = shownView()
        (view.getChildAt(0) as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1080, 607)
        view.setVideoUrl(url)
        assertNotNull(Shadow.extract<SurfaceKeepingMediaPlayer>(view.mediaPlayer).surface)
    }

    private val url = "https://videos.example/loop.mp4"

    /** A view shown in a screen, with url a 10 s video to the player stand-in. */
    private fun shownView(): FLFlippableVideoView {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(10_000, 0))
        return FLFlippableVideoView(activity).also { activity.setContentView(it) }
    }
}

/** The platform player's shadow, keeping the surface the video is drawn on. */
@Implements(MediaPlayer::class)
class SurfaceKeepingMediaPlayer : ShadowMediaPlayer() {
    /**
     * Stays null until _setVideoSurface is called.
     */
    var surface: Surface? = null

    /**
     * Replaces the shadow's handling of the platform's native surface setter, so any surface set
     * on the player is stored in the field above.
     */
    @Implementation
    protected fun _setVideoSurface(surface: Surface?) {
        this.surface = surface
    }
}
