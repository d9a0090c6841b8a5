package flipboard.service.audio

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import flipboard.service.FlipboardManager

/**
 * Plays the audio manager's current track, so that playback goes on when the player screen
 * closes. The manager binds to it and drives it; it tells the manager each player state.
 */
class MediaPlayerService : Service() {
    inner class LocalBinder : Binder() {
        val service: MediaPlayerService get() = this@MediaPlayerService
    }

    @JvmField
    var player: FLMediaPlayer? = null

    private val manager: FLAudioManager get() = FlipboardManager.instance.audioManager

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    /** Drops the playing track and prepares the one at url, which starts once prepared. */
    fun playTrack(url: String) {
        player?.release()
        player = FLMediaPlayer(this, url, { manager.onPlayerStateChanged(it) }, { manager.onPlayerError() })
    }

    fun play(reason: String) {
        FLAudioManager.log.debug("play: %s", reason)
        player?.start()
    }

    fun pause(reason: String) {
        FLAudioManager.log.debug("pause: %s", reason)
        player?.pause()
    }

    /** Drops the track, whether it plays or still buffers. */
    fun stop(reason: String) {
        FLAudioManager.log.debug("stop: %s", reason)
        player?.release()
        player = null
    }

    override fun onDestroy() {
        stop("serviceDestroyed")
        super.onDestroy()
    }
}
