/*
 * Builds a bare VideoView in onCreate and picks one of two paths by whether "impressionValues" is
 * present. The ad path lays its own controls over the video and polls playback every 400 ms,
 * turning position into a percent that it passes to AdMetricsTracker. finish() reads the same
 * videoView to hand the stop position back as the result.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import flipboard.ads.MediaControllerView
import flipboard.ads.VideoAdSession
import flipboard.ads.getTrackingEvents
import flipboard.gui.board.AdMetricsTracker
import flipboard.model.AdMetricValues
import flipboard.service.FeedItemCache
import flipboard.util.bindTo
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Plays the video at "video_url" full screen, from "vast_seek_to" ms on. An ad (given its
 * "impressionValues") plays under its own controls and reports each quartile once as playback
 * passes it, marking it in its "video_fired_imp". The result carries the position it stopped at
 * as "vast_seek_to" and those "video_fired_imp".
 */
class VideoActivity : FlipboardActivity() {
    /**
     * Set first thing in onCreate; finish reads it, so a finish before onCreate would throw for an
     * uninitialized lateinit.
     */
    private lateinit var videoView: VideoView

    override val pageName: String get() = "video"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoView = VideoView(this)
        setContentView(videoView)
        // Null means plain playback with the platform's MediaController that just finishes at the
        // end; otherwise ad controls and quartile reporting.
        val adMetricValues = intent.getParcelableExtra<AdMetricValues>("impressionValues")
        if (adMetricValues == null) {
            videoView.setMediaController(MediaController(this))
            videoView.setOnCompletionListener { finish() }
        } else {
            // Null when there is no id or the item is not cached; that null is then passed on to
            // the ad session and to tracking.
            val item = intent.getStringExtra("feed_item_id")?.let { FeedItemCache.getCachedItem(it) }
            val controller = MediaControllerView(this, object : MediaControllerView.MediaPlayerController {
                override fun start() = videoView.start()
                override fun seekTo(newPosition: Int) = videoView.seekTo(newPosition)
                override fun pause() = videoView.pause()
                override fun stopPlayback() = videoView.stopPlayback()
                override val currentPosition get() = videoView.currentPosition
                override val duration get() = videoView.duration
                override val isPlaying get() = videoView.isPlaying
                override val bufferPercentage get() = videoView.bufferPercentage
            })
            addContentView(controller, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            videoView.setOnClickListener { controller.show() }
            // May be null, in which case start is not called and the null session goes to every
            // report.
            val session = VideoAdSession.create(videoView, this, item?.flintAd?.vendor_verification_scripts)?.apply { start() }
            // A missing extra gives five false flags; the same array goes to every
            // fireQuartileEvents call.
            val firedQuartiles = intent.getBooleanArrayExtra("video_fired_imp") ?: BooleanArray(5)
            // Duration goes from ms to seconds, e.g. 30000 becomes 30.0.
            val report = { percent: Int ->
                AdMetricsTracker.fireQuartileEvents(item, percent, adMetricValues, session, videoView.duration / 1000f, this,
                        getTrackingEvents(item?.vast), firedQuartiles, false)
            }
            // The duration > 0 check avoids dividing by zero before the video is ready; e.g. 7500
            // ms of 30000 gives 7500*100/30000 = 25, truncated by integer division.
            Observable.interval(400L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).bindTo(this)
                    .subscribe { if (videoView.duration > 0) report(videoView.currentPosition * 100 / videoView.duration) }
            // Reports 100 at the end, since the last poll may have come before the end.
            videoView.setOnCompletionListener { report(100); finish() }
        }
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("video_url")))
        // Resumes where a previous play stopped, or at 0 when there is no "vast_seek_to".
        videoView.seekTo(intent.getIntExtra("vast_seek_to", 0))
        videoView.start()
    }

    /**
     * Runs on every way out, including completion and back, so the result always holds the current
     * position.
     */
    override fun finish() {
        setResult(Activity.RESULT_OK, Intent()
                .putExtra("vast_seek_to", videoView.currentPosition)
                .putExtra("video_fired_imp", intent.getBooleanArrayExtra("video_fired_imp")))
        super.finish()
    }
}
