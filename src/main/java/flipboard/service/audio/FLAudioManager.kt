/*
 * Keeps a playlist of a section's audio items with a cursor into it, and drives MediaPlayerService
 * through a bound connection. play builds the playlist, next and previous move the cursor, and
 * playTrackAt either plays at once or, with no service bound yet, leaves a "play" request and
 * starts the service. The connection then plays the current item once bound. Player queries read
 * through the service and give zero or false while it is unbound.
 */
package flipboard.service.audio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.MessageListener
import flipboard.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the audio items of a section, one at a time, through MediaPlayerService, and tells its
 * observers (the player screen) what changes: each observer gets (this manager, AudioMessage,
 * extra), the extra being the new PlayerState for PLAYERSTATE_CHANGED.
 */
class FLAudioManager(private val context: Context) {
    enum class AudioMessage { AUDIO_BECAME_ACTIVE, AUDIO_BECAME_INACTIVE, MEDIAPLAYERSERVICE_UNREACHABLE, SONG_CHANGED, PLAYERSTATE_CHANGED, PLAYER_ERROR }

    /** What to do with the current track once the service is connected. */
    class Request(@JvmField var action: String)

    /**
     * Set by playTrackAt while no service is bound; onServiceConnected takes and clears it, and
     * only the "play" action does anything.
     */
    @JvmField
    var pendingRequest: Request? = null

    @JvmField
    var mediaPlayerService: MediaPlayerService? = null

    private val observers = CopyOnWriteArrayList<MessageListener>()
    private var tracks: List<FeedItem> = emptyList()
    /**
     * -1 means no track yet, so getCurrentItem returns null and hasTrack is false.
     */
    private var trackIndex = -1
    private var section: Section? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder) {
            val service = (binder as MediaPlayerService.LocalBinder).service
            mediaPlayerService = service
            val request = pendingRequest
            pendingRequest = null
            // The pending play uses the current item as of connection time, so next or previous
            // calls made before binding change which track starts.
            if (request?.action == "play") {
                getCurrentItem()?.let { service.playTrack(audioUrl(it)) }
            }
            notifyObservers(AudioMessage.AUDIO_BECAME_ACTIVE, null)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            mediaPlayerService = null
            notifyObservers(AudioMessage.MEDIAPLAYERSERVICE_UNREACHABLE, null)
        }
    }

    /**
     * Plays item; the section's other audio items become the tracks that next and previous move
     * through.
     */
    fun play(item: FeedItem, section: Section?) {
        this.section = section
        // Example: if the section's audio items are A, B and C and item is B, tracks becomes [A,
        // B, C] and the index is 1. If item is not among them, or section is null, tracks is just
        // [item] and the index is 0.
        tracks = section?.items?.filter { it.getAudioURL() != null }?.takeIf { it.contains(item) } ?: listOf(item)
        playTrackAt(tracks.indexOf(item))
    }

    fun next() {
        // Stops at the last track and does not wrap around; previous likewise stops at the first.
        if (trackIndex + 1 < tracks.size) playTrackAt(trackIndex + 1)
    }

    fun previous() {
        if (trackIndex > 0) playTrackAt(trackIndex - 1)
    }

    private fun playTrackAt(index: Int) {
        trackIndex = index
        val service = mediaPlayerService
        if (service != null) {
            service.playTrack(audioUrl(tracks[index]))
        } else {
            // Each call while unbound overwrites the request and starts and binds the service
            // again.
            pendingRequest = Request("play")
            startPlaybackService(false)
        }
        notifyObservers(AudioMessage.SONG_CHANGED, null)
    }

    /**
     * Items without their own URL use the first inline item that has one; first throws
     * NoSuchElementException if no inline item has one.
     */
    private fun audioUrl(item: FeedItem) = item.getAudioURL() ?: item.inlineItems.first { it.getAudioURL() != null }.getAudioURL()

    /** Starts the service so it outlives the screens, unless bindOnly, and binds to it. */
    fun startPlaybackService(bindOnly: Boolean) {
        val intent = Intent(context, MediaPlayerService::class.java)
        if (!bindOnly) {
            context.startService(intent)
        }
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    fun getCurrentItem(): FeedItem? = tracks.getOrNull(trackIndex)

    fun getSection(): Section? = section

    fun hasTrack() = getCurrentItem() != null

    fun getTrackInfo(): AudioTrackInfo {
        // Callers must check hasTrack first, since the !! throws when there is no current item.
        val item = getCurrentItem()!!
        return AudioTrackInfo(item.getAvailableImage()?.getLargestAvailableUrl(), item.title, item.authorDisplayName)
    }

    fun isServiceConnected() = mediaPlayerService != null

    fun isServiceAvailable() = isServiceConnected()

    fun pause(reason: String) {
        mediaPlayerService?.pause(reason)
    }

    fun stopBuffering(reason: String) {
        mediaPlayerService?.stop(reason)
    }

    fun getDuration(): Int = mediaPlayerService?.player?.duration ?: 0

    fun getCurrentPosition(): Int = mediaPlayerService?.player?.currentPosition ?: 0

    fun isPlaying() = mediaPlayerService?.player?.isPlaying() == true

    fun isBuffering() = mediaPlayerService?.player?.isBuffering == true

    fun addObserver(observer: MessageListener) {
        observers.add(observer)
    }

    fun removeObserver(observer: MessageListener) {
        observers.remove(observer)
    }

    internal fun onPlayerStateChanged(state: FLMediaPlayer.PlayerState) = notifyObservers(AudioMessage.PLAYERSTATE_CHANGED, state)

    internal fun onPlayerError() = notifyObservers(AudioMessage.PLAYER_ERROR, null)

    private fun notifyObservers(message: AudioMessage, extra: Any?) {
        // The observer list allows observers to remove themselves while this loop runs.
        observers.forEach { it.onSyncResult(this, message, extra) }
    }

    companion object {
        @JvmField
        val log: Log = Log.get("audio")
    }
}
