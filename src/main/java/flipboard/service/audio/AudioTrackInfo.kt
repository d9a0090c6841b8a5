package flipboard.service.audio

/**
 * What the player shows of the track: its art, title and artist.
 */
class AudioTrackInfo(@JvmField val imageUrl: String?, @JvmField val title: String?, @JvmField val artist: String?)
