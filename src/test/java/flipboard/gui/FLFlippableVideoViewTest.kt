package flipboard.gui

import android.net.Uri
import android.os.Looper
import flipboard.activities.FlipboardActivity
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class FLFlippableVideoViewTest : ServerTest() {
    @Test
    fun anActivePageAutoplaysMutedAndTheIconUnmutes() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val url = "https://videos.example/loop.mp4"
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
        assertEquals(0f, player.leftVolume)
        view.getChildAt(1).performClick()
        assertEquals(1f, player.leftVolume)
        view.select(false)
        assertTrue(!view.mediaPlayer.isPlaying)
    }
}
