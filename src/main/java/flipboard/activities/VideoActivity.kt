package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView

/**
 * Plays the video at "video_url" full screen, from "vast_seek_to" ms on. The result carries the
 * position it stopped at as "vast_seek_to" and the "video_fired_imp" it was given.
 */
class VideoActivity : FlipboardActivity() {
    private lateinit var videoView: VideoView

    override val pageName: String get() = "video"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this))
        videoView.setOnCompletionListener { finish() }
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("video_url")))
        videoView.seekTo(intent.getIntExtra("vast_seek_to", 0))
        videoView.start()
    }

    override fun finish() {
        setResult(Activity.RESULT_OK, Intent()
                .putExtra("vast_seek_to", videoView.currentPosition)
                .putExtra("video_fired_imp", intent.getBooleanArrayExtra("video_fired_imp")))
        super.finish()
    }
}
