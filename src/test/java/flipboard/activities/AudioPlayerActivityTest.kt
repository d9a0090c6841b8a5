/*
 * Tests the audio player screen under Robolectric against a real MediaPlayerService instance. Each
 * test starts the service and makes the shadow application hand its binder to any bind request for
 * that component. It then fills a section with audio episodes, opens the first one through
 * ItemOpener from a host activity, and builds AudioPlayerActivity from the intent that call
 * started. The main looper is idled after each step so that posted playback and title updates land
 * before the asserts. One test walks through play, next, previous and pause. The other lets a
 * commentary refresh that was posted before teardown run after the screen is destroyed.
 */
package flipboard.activities

import android.content.ComponentName
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLToggleImageButton
import flipboard.gui.section.ItemOpener
import flipboard.iterators.Json
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.service.ServerTest
import flipboard.service.audio.MediaPlayerService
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
class AudioPlayerActivityTest : ServerTest() {
    /**
     * Builds episode n as an audio item whose audioURL is first registered with ShadowMediaPlayer,
     * with a 60_000 ms duration and no preparation delay, so the shadow player can prepare it at
     * once; episode(2) gives id ep2 and title Episode 2.
     */
    private fun episode(n: Int): FeedItem {
        val url = "https://podcasts.example/episode$n.mp3"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(manager.appContext, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(60_000, 0))
        return Json.fromJson("""{"id":"ep$n","type":"audio","title":"Episode $n","authorDisplayName":"Host","sourceURL":"https://podcasts.example/$n","audioURL":"$url","dateCreated":1}""", FeedItem::class.java)
    }

    @Test
    fun anOpenedAudioItemPlaysAndNextAndPreviousMoveThroughTheSection() {
        val service = Robolectric.setupService(MediaPlayerService::class.java)
        // Without this, bindService from the screen would not reach this service object, and
        // service.player could not be read to check playback.
        shadowOf(manager.application).setComponentNameAndServiceForBindService(ComponentName(manager.appContext, MediaPlayerService::class.java), service.onBind(null))
        val section = Section(TocSection("sid/podcasts"))
        // Two episodes give the next and previous buttons a neighbour in each direction.
        section.addItems(listOf(episode(1), episode(2)))
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // Opening index 0 records the start intent on the host's shadow instead of launching
        // anything, so the player is built from exactly the extras the opener sends.
        ItemOpener.openItem(section.items[0].toValidItem()!!, section, 0, from, false, null, "layout")
        val screen = Robolectric.buildActivity(AudioPlayerActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        val player = screen.get()
        val title = player.findViewById<TextView>(R.id.audio_player_song_title)
        val playPause = player.findViewById<FLToggleImageButton>(R.id.audio_player_play_pause_button)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Episode 1", title.text.toString())
        // Both sides must agree: the service is playing and the toggle shows the playing state.
        assertTrue(service.player!!.isPlaying() && playPause.isChecked)

        player.findViewById<android.view.View>(R.id.audio_player_next_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Episode 2", title.text.toString())
        assertTrue(service.player!!.isPlaying())

        player.findViewById<android.view.View>(R.id.audio_player_previous_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Episode 1", title.text.toString())
        // The pause is checked without idling, so the toggle has to stop the player within the
        // click itself.
        playPause.performClick()
        assertTrue(!service.player!!.isPlaying() && !playPause.isChecked)
        // Drives the screen through its full teardown lifecycle.
        screen.pause().stop().destroy()
    }

    @Test
    fun aLikeRefreshPostedBeforeThePlayerClosesRunsAfterIt() {
        val service = Robolectric.setupService(MediaPlayerService::class.java)
        shadowOf(manager.application).setComponentNameAndServiceForBindService(ComponentName(manager.appContext, MediaPlayerService::class.java), service.onBind(null))
        val section = Section(TocSection("sid/podcasts"))
        section.addItems(listOf(episode(1)))
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        ItemOpener.openItem(section.items[0].toValidItem()!!, section, 0, from, false, null, "layout")
        val screen = Robolectric.buildActivity(AudioPlayerActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        // setup plus idle must have chosen an item, or the !! throws.
        val item = screen.get().currentItem!!
        // Posts a refresh for the item; it stays queued because the looper is not idled before the
        // teardown below.
        item.notifyCommentaryChanged()
        screen.pause().stop().destroy()
        // The refresh runs after the player is gone, with no item left to read.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
