/*
 * Provides a playback control bar for a video driven through the MediaPlayerController interface.
 * The bar has a play/pause button, a seek bar and a remaining-time label. show() refreshes the
 * button, starts a 100 ms ticker that redraws progress and time on the main thread, fades the bar
 * in and schedules hide() after defaultTimeout. hide() stops the ticker and fades the bar out.
 * While the seek bar is dragged, the ticker is paused and the controller seeks as progress
 * changes. The ticker subscription is the shared state: it is cancelled before a new one starts
 * and when the view leaves the window.
 */
package flipboard.ads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import flipboard.gui.bindView
import java.util.Formatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

class MediaControllerView(context: Context, val mediaPlayerController: MediaPlayerController) : LinearLayout(context) {
    /**
     * Time units in milliseconds, used to split the remaining time into hours, minutes and
     * seconds.
     */
    val MSEC = 1L
    val SEC = MSEC * 1000L
    val MIN = SEC * 60L
    val HOUR = MIN * 60L

    private var progressSubscription: Subscription? = null

    private val endTime: TextView by bindView(R.id.media_controller_time)
    private val seekBar: SeekBar by bindView(R.id.media_controller_seek_bar)
    val playButton: ImageButton by bindView(R.id.media_controller_play)
    val defaultTimeout: Long = 3000
    val animationTime: Long = 300

    /**
     * The bar starts GONE, so nothing is shown until show() runs.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.media_controller, this)
        orientation = LinearLayout.HORIZONTAL
        visibility = View.GONE
    }

    private fun startProgressUpdates() {
        stopProgressUpdates()
        // onBackpressureDrop discards ticks that arrive while the main thread is still busy, so
        // updates never queue up.
        progressSubscription = Observable.interval(100L, TimeUnit.MILLISECONDS).onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    updateTimeLabel()
                }
    }

    override fun onDetachedFromWindow() {
        stopProgressUpdates()
        super.onDetachedFromWindow()
    }

    val isShowing: Boolean get() = visibility == View.VISIBLE

    private fun stopProgressUpdates() {
        progressSubscription?.let {
            it.unsubscribe()
            progressSubscription = null
        }
    }

    // Shows the remaining time once enough of the video has been buffered
    private fun updateTimeLabel() {
        if (mediaPlayerController.isPlaying) {
            val duration = mediaPlayerController.duration
            val currentPosition = mediaPlayerController.currentPosition
            // Updates only when the buffer covers the current position as a percentage: with
            // duration 60000 and position 30000 the position is 50%, so a bufferPercentage of 40
            // leaves the bar and label untouched.
            if (mediaPlayerController.bufferPercentage >= currentPosition * 100 / duration) {
                if (currentPosition > 0) {
                    seekBar.progress = seekBar.max * currentPosition / duration
                }
                seekBar.secondaryProgress = mediaPlayerController.bufferPercentage * seekBar.max / 100
                // Remaining time: duration 95000 and position 20000 give 75000 ms, which is 0
                // hours, 1 minute and 15 seconds and shows as -01:15; zero remaining shows 00:00
                // without the minus.
                val time = (duration - currentPosition).toLong()
                val seconds = time / SEC % 60
                val minutes = time / MIN % 60
                val hours = time / HOUR
                val diff =
                    if (hours > 0) Formatter(StringBuilder(), Locale.getDefault()).format(
                        "%d:%02d:%02d",
                        hours,
                        minutes,
                        seconds
                    ).toString()
                    else Formatter(StringBuilder(), Locale.getDefault()).format(
                        "%02d:%02d",
                        minutes,
                        seconds
                    ).toString()
                endTime.text = if (time > 0) "-$diff" else diff
            }
        }
    }

    private val hideRunnable = Runnable { hide() }

    fun show() {
        updatePlayButton()
        startProgressUpdates()

        animate()
            .alpha(1f)
            .setInterpolator(DecelerateInterpolator())
            .setDuration(animationTime).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    visibility = View.VISIBLE
                }
            })

        // Removing the callback first restarts the auto-hide timer, so repeated show() calls keep
        // the bar up for defaultTimeout after the last one.
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, defaultTimeout)
    }

    fun hide() {
        if (isShowing) {
            // An IllegalArgumentException from starting the fade is logged and otherwise ignored.
            try {
                stopProgressUpdates()
                animate()
                    .alpha(0f)
                    .setDuration(animationTime)
                    .setInterpolator(DecelerateInterpolator())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            visibility = View.INVISIBLE
                        }
                    })
            } catch (ex: IllegalArgumentException) {
                Log.w("video", "already removed")
            }
        }
    }

    fun updatePlayButton() {
        playButton.setImageResource(if (mediaPlayerController.isPlaying) R.drawable.ic_vast_pause else R.drawable.ic_vast_play)
    }

    val seekBarListener: SeekBar.OnSeekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
        private var lastProgress = 0
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                // Maps bar progress to a player position, e.g. progress 250 of max 1000 on a 60000
                // duration seeks to 15000.
                val newPosition = mediaPlayerController.duration * progress / seekBar.max
                mediaPlayerController.seekTo(newPosition)
            }
        }

        // Records the starting progress and pauses the ticker so it does not move the thumb under
        // the finger.
        override fun onStartTrackingTouch(bar: SeekBar) {
            lastProgress = seekBar.progress
            stopProgressUpdates()
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
            // Releasing the thumb behind where the drag started calls stopPlayback; then the
            // label, button and ticker are refreshed.
            if (seekBar.progress < lastProgress) {
                mediaPlayerController.stopPlayback()
            }
            lastProgress = seekBar.progress
            updateTimeLabel()
            updatePlayButton()
            startProgressUpdates()
        }
    }

    /**
     * Must follow the seekBarListener declaration, because Kotlin runs initializers in order and
     * the listener would not yet be set here otherwise.
     */
    init {
        playButton.setOnClickListener(PlayButtonListener(this))
        seekBar.setOnSeekBarChangeListener(seekBarListener)
    }

    interface MediaPlayerController {
        fun start()
        fun seekTo(newPosition: Int)
        fun pause()
        fun stopPlayback()
        val currentPosition: Int
        val duration: Int
        val isPlaying: Boolean
        val bufferPercentage: Int
    }

    class PlayButtonListener(private val mediaView: MediaControllerView) : View.OnClickListener {
        override fun onClick(view: View) {
            togglePlayback()
            mediaView.show()
        }

        /**
         * Pausing stops the ticker first and starting restarts it; the button icon is then updated
         * to match.
         */
        private fun togglePlayback() {
            mediaView.run {
                if (mediaPlayerController.isPlaying) {
                    stopProgressUpdates()
                    mediaPlayerController.pause()
                } else {
                    startProgressUpdates()
                    mediaPlayerController.start()
                }
            }
            mediaView.updatePlayButton()
        }
    }

}
