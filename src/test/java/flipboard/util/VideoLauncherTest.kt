/*
 * Opens video items as a feed tap would, through ItemOpener.openItem or VideoLauncher.openVideo,
 * and reads the intent the activity then starts from its Robolectric shadow. An item with an
 * h264URL mp4 goes to VideoActivity, which is built from that intent and whose VideoView is
 * checked to play that address. A YouTube item opens its source URL until the YouTube package is
 * installed, and then opens a vnd.youtube intent for the video id.
 */
package flipboard.util

import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoActivity
import flipboard.gui.section.ItemOpener
import flipboard.iterators.Json
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class VideoLauncherTest : ServerTest() {
    private val activity by lazy { Robolectric.buildActivity(FlipboardActivity::class.java).setup().get() }

    /** Opens a video item as a tap on it in a feed does. */
    private fun open(json: String): Intent {
        val section = Section(TocSection("sid/topic/video"))
        // toValidItem must accept the parsed item, or the !! throws before any intent is started.
        ItemOpener.openItem(Json.fromJson(json, FeedItem::class.java).toValidItem()!!, section, 0, activity, false, null, "layout")
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun anMp4ItemPlaysInTheVideoScreen() {
        val intent = open("""{"id":"v1","type":"video","title":"Clip","sourceURL":"https://videos.example/clip","h264URL":"https://videos.example/clip.mp4","dateCreated":1}""")
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        // find searches the decor view for the VideoView, and its shadow records the address it
        // was given and its playback state.
        val video = shadowOf(find(screen.window.decorView)!!)
        assertEquals("https://videos.example/clip.mp4", video.videoURIString)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
    }

    @Test
    fun aYoutubeItemOpensTheYoutubeAppWhereInstalledElseTheBrowser() {
        val json = """{"id":"y1","type":"video","title":"Talk","sourceDomain":"youtube.com","sourceURL":"https://www.youtube.com/watch?v=abc123","dateCreated":1}"""
        // With no YouTube package known to the package manager, the intent carries the source URL
        // unchanged.
        assertEquals("https://www.youtube.com/watch?v=abc123", open(json).dataString)
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        val app = open(json)
        assertEquals(Intent.ACTION_VIEW, app.action)
        assertEquals("vnd.youtube://abc123", app.dataString)
    }

    /** An mp4 address without a host, a path on the server, plays in the video screen. */
    @Test
    fun anMp4PathWithoutAHostPlaysInTheVideoScreen() {
        VideoLauncher.openVideo(activity, null, null, "/videos/clip.mp4", "layout")
        assertEquals(VideoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /**
     * Searches depth first, children in order, and gives the first VideoView found, or null if
     * there is none.
     */
    private fun find(view: View): VideoView? = view as? VideoView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it)) }.firstOrNull() }
}
