package flipboard.service.audio

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri

/**
 * One track played through the platform's MediaPlayer; it prepares the track at url and starts
 * it once prepared. Each state it moves to goes to onState, and a failure to onError.
 */
class FLMediaPlayer(context: Context, url: String, private val onState: (PlayerState) -> Unit, private val onError: () -> Unit) {
    enum class PlayerState { EMPTY, PREPARED, STARTED, PAUSED, STOPPED }

    private val mediaPlayer = MediaPlayer()
    var state = PlayerState.EMPTY
        private set

    /** True from the start of preparing until the track is prepared or fails. */
    var isBuffering = true
        private set

    init {
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer.setOnPreparedListener {
            isBuffering = false
            moveTo(PlayerState.PREPARED)
            start()
        }
        mediaPlayer.setOnCompletionListener { moveTo(PlayerState.STOPPED) }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            isBuffering = false
            moveTo(PlayerState.EMPTY)
            onError()
            true
        }
        mediaPlayer.setDataSource(context, Uri.parse(url))
        mediaPlayer.prepareAsync()
    }

    private fun moveTo(newState: PlayerState) {
        state = newState
        onState(newState)
    }

    fun isPrepared() = state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.STOPPED

    fun isPlaying() = state == PlayerState.STARTED

    fun start() {
        if (isPrepared()) {
            mediaPlayer.start()
            moveTo(PlayerState.STARTED)
        }
    }

    fun pause() {
        if (isPlaying()) {
            mediaPlayer.pause()
            moveTo(PlayerState.PAUSED)
        }
    }

    fun seekTo(ms: Int) {
        if (isPrepared()) {
            mediaPlayer.seekTo(ms)
        }
    }

    val duration: Int get() = if (isPrepared()) mediaPlayer.duration else 0

    val currentPosition: Int get() = if (isPrepared()) mediaPlayer.currentPosition else 0

    /** Stops the track for good; the player can't be used after. */
    fun release() {
        mediaPlayer.release()
        isBuffering = false
        moveTo(PlayerState.STOPPED)
    }
}
