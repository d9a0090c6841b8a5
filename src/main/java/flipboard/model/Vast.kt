package flipboard.model

import flipboard.iterators.BaseModel

/**
 * A VAST video ad as the ad server sends it: its impression urls and its creatives, of which the
 * first linear one plays.
 */
class Vast(val ad: VastAd? = null) : BaseModel() {
    class VastAd(val impression: List<String>? = null, val creatives: List<Creative>? = null) : BaseModel()

    class Creative(val linear: Linear? = null) : BaseModel()

    /** duration is "hh:mm:ss". */
    class Linear(val duration: String? = null, val mediaFiles: List<MediaFile>? = null,
                 val trackingEvents: TrackingEvents? = null, val videoClicks: VideoClicks? = null) : BaseModel()

    class TrackingEvents(val tracking: List<Tracking>? = null) : BaseModel()

    class VideoClicks(val clickThrough: String? = null, val clickTracking: List<String>? = null) : BaseModel()
}

/** A video file of a VAST ad. */
class MediaFile(val url: String? = null, val type: String? = null, val width: Int = 0, val height: Int = 0) : BaseModel()

/** The urls a VAST ad asks to be pinged at each playback event. */
class Tracking(val start: List<String>? = null, val firstQuartile: List<String>? = null, val midpoint: List<String>? = null,
               val thirdQuartile: List<String>? = null, val complete: List<String>? = null, val pause: List<String>? = null,
               val fullscreen: List<String>? = null) : BaseModel()
