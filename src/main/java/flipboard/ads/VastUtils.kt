package flipboard.ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

/**
 * Returns the widest file whose type contains "mp4". Null input or no mp4 entries gives null.
 */
fun selectLargestMp4(mediaFiles: List<MediaFile>?): MediaFile? {
    if (mediaFiles == null) {
        return null
    }
    val mp4Files: MutableList<MediaFile> = ArrayList()
    for (mediaFile in mediaFiles) {
        val type = mediaFile.type
        if (type != null && type.contains("mp4")) {
            mp4Files.add(mediaFile)
        }
    }
    var largest: MediaFile? = null
    var largestSize = 0
    for (mp4File in mp4Files) {
        val currentSize = mp4File.width
        // The null check lets the first mp4 win even at width 0. Ties keep the earlier file.
        if (largest == null || largestSize < currentSize) {
            largestSize = currentSize
            largest = mp4File
        }
    }
    return largest
}

fun getClickThroughUrl(vast: Vast?): String? {
    // Only the first creative is read, here and in the helpers below.
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

fun getTrackingEvents(vast: Vast?): List<Tracking>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

fun getClickTrackingUrls(vast: Vast?): List<String>? {
    return vast?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}

/** @return the video duration in seconds or 0 if there was an error parsing the duration
 */
fun parseDurationSeconds(vast: Vast?): Long {
    var durationInSeconds = 0L

    try {
        // Parsed left to right in base 60: "00:01:30" gives (0*60+1)*60+30 = 90, and so does
        // "00:01:30.500", its milliseconds dropped. A missing duration gives 0. A part that is no
        // number resets the whole result to 0.
        vast?.ad?.creatives?.firstOrNull()?.linear?.duration?.split(":")?.forEach {
            durationInSeconds = durationInSeconds * 60 + it.substringBefore('.').toLong()
        }
    } catch (e: NumberFormatException) {
        durationInSeconds = 0L
    }

    return durationInSeconds
}
