/*
 * Chooses how a feed item's video is played and whether it may autoplay, reading network state and
 * preferences through FlipboardManager.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager

object VideoUtil {

    /**
     * Requires unrestricted mobile data, rules out being off Wi-Fi while the mobile data setting
     * is "ondemand_video_only", and honours the autoplay preference, which defaults to true.
     */
    val isAutoplayEnabled: Boolean
        get() = !FlipboardManager.instance.networkMonitor.isMobileDataRestricted &&
                !(!FlipboardManager.instance.networkMonitor.isWifiConnected &&
                        "ondemand_video_only" == FlipboardManager.instance.networkMonitor.mobileDataSetting) &&
                FlipboardManager.instance.preferences.getBoolean("pref_key_autoplay_video_in_feeds", true)

    fun getVideoType(item: FeedItem): VideoType {
        // Falls back to sourceURL, and throws if both URLs are null.
        val videoSiteURL = item.videoSiteURL ?: item.sourceURL!!

        val videoType = if (item.h264URL == null && !videoSiteURL.endsWith(".mp4")) {
            "video"
        } else {
            "h264"
        }

        // Embed HTML is checked first, then an h264URL or ".mp4" link gives NATIVE. For example,
        // an item with neither and a youtube.com link goes to YouTubeApiChecker, where 1 gives
        // YOUTUBE_APP, 2 gives YOUTUBE_API and any other value gives YOUTUBE_WEBVIEW.
        return if (item.videoEmbedHTML != null) {
            VideoType.EMBEDDED_WEBVIEW
        } else if ("h264" == videoType) {
            VideoType.NATIVE
        } else if (videoSiteURL.contains("youtube.com")) {
            when (YouTubeApiChecker.check()) {
                1 -> VideoType.YOUTUBE_APP
                2 -> VideoType.YOUTUBE_API
                else -> VideoType.YOUTUBE_WEBVIEW
            }
        } else {
            VideoType.WEBVIEW
        }
    }

    /**
     * Maps every VideoType to a fixed string key.
     */
    fun toKey(videoType: VideoType): String = when (videoType) {
        VideoType.EMBEDDED_WEBVIEW -> "embedded_webview"
        VideoType.NATIVE -> "native"
        VideoType.YOUTUBE_API -> "youtubeApi"
        VideoType.YOUTUBE_APP -> "youtubeApp"
        VideoType.YOUTUBE_WEBVIEW -> "youtubeWebview"
        VideoType.WEBVIEW -> "webview"
    }

    enum class VideoType {
        EMBEDDED_WEBVIEW, NATIVE, YOUTUBE_API, YOUTUBE_APP, YOUTUBE_WEBVIEW, WEBVIEW
    }
}
