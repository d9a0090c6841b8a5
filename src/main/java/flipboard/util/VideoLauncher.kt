/*
 * Starts video playback for feed items, plain URLs and ads. YouTube links go to the YouTube app,
 * an in-app player or the browser. Other links go to VideoActivity when an H.264 or mp4 URL can be
 * found, and to the browser otherwise. Ad playback sends the seek position and fired-quartile
 * flags into VideoActivity and reads them back from its result, which VideoAdPlayback keeps
 * between plays.
 */
package flipboard.util

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.VideoActivity
import flipboard.ads.selectLargestMp4
import flipboard.app.R
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section

object VideoLauncher {
    fun openVideo(
            activity: FlipboardActivity,
            sourceSectionIdentifier: String?,
            sourceFeedItemId: String?,
            videoUrl: String,
            navFrom: String
    ) {
        // A bare URL has no feed item, referring URL or saving, so YouTube detection rests on the
        // host alone.
        launchVideo(activity, sourceSectionIdentifier, sourceFeedItemId, null, videoUrl, null, navFrom, false)
    }

    fun openVideoItem(
            activity: FlipboardActivity,
            sourceSectionIdentifier: String?,
            sourceFeedItemId: String?,
            videoItem: FeedItem,
            referringUrl: String?,
            navFrom: String?,
            saveIfNeeded: Boolean
    ) {
        // The video site URL is preferred over the source URL; when both are null, nothing is
        // launched.
        val url = videoItem.videoSiteURL ?: videoItem.sourceURL
        if (url != null) {
            launchVideo(activity, sourceSectionIdentifier, sourceFeedItemId, videoItem, url, referringUrl, navFrom, saveIfNeeded)
        }
    }

    private fun launchVideo(
            activity: FlipboardActivity,
            sourceSectionIdentifier: String?,
            sourceFeedItemId: String?,
            item: FeedItem?,
            url: String,
            referringUrl: String?,
            flipboardNavFrom: String?,
            saveIfNeeded: Boolean
    ) {
        val videoUri = Uri.parse(url)
        // An item from the youtube service counts as YouTube whatever its host; otherwise the URL
        // host must contain youtube.com.
        val isYoutube = (item != null && "youtube" == item.service) || videoUri.host?.contains("youtube.com") == true
        if (isYoutube) {
            // Without a v query parameter, the method returns before starting anything.
            val videoId = videoUri.getQueryParameter("v") ?: return

            // 1: external YouTube app, 2: in-app YouTube player, anything else: the browser
            when (YouTubeApiChecker.check()) {
                1 -> {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://$videoId")))
                    } catch (ex: ActivityNotFoundException) {
                        // If no app handles the vnd.youtube scheme, the error is only printed and
                        // nothing is opened.
                        ex.printStackTrace()
                    }

                }
                2 -> {
                    val youtubeIntent = Intent().setClassName(activity, "flipboard.activities.YouTubePlayerActivity")
                    youtubeIntent.putExtra("youtube_video_id", videoId)
                    youtubeIntent.putExtra("sid", sourceSectionIdentifier)
                    if (item != null) {
                        youtubeIntent.putExtra("extra_current_item", item.id)
                    }
                    youtubeIntent.putExtra("flipboard_nav_from", flipboardNavFrom)
                    youtubeIntent.putExtra("log_usage", saveIfNeeded)
                    if (item != null && item.preselected) {
                        youtubeIntent.putExtra("launched_by_flipboard_activity", activity.launchedByActivity)
                    }
                    Log.mainLog.info("starting youtube player activity")
                    // Request code 101 is shared by every activity this object starts for a
                    // result.
                    activity.startActivityForResult(youtubeIntent, 101)
                }
                else -> {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, videoUri))
                }
            }
            // Runs after every YouTube branch, including a failed external launch.
            activity.overridePendingTransition(R.anim.fade_in, 0)
        } else {
            var videoPlayerUrl: String? = null
            // An item's H.264 URL wins. Otherwise an mp4 URL is played as is, except that a
            // player.vimeo.com one is rewritten to the vimeo.com page of its id; for example, the
            // id 42 is taken from the text after video/ up to ? in ...video/42?f=a.mp4.
            val h264Url = item?.h264URL
            if (h264Url != null) {
                videoPlayerUrl = h264Url
            } else if (url.endsWith(".mp4")) {
                videoPlayerUrl = url
                if (videoPlayerUrl.contains("player.vimeo.com")) {
                    val startIndex = url.indexOf("video/")
                    if (startIndex != -1) {
                        var idIndex = startIndex + "video/".length
                        var vimeoId = url.substring(idIndex)
                        idIndex = vimeoId.indexOf('?')
                        if (idIndex != -1) {
                            vimeoId = vimeoId.substring(0, idIndex)
                        }
                        videoPlayerUrl = "http://vimeo.com/$vimeoId"
                    }
                }
            }

            if (videoPlayerUrl != null) {
                val videoIntent = Intent(activity, VideoActivity::class.java)
                videoIntent.putExtra("video_url", videoPlayerUrl)
                videoIntent.putExtra("extra_section_id", sourceSectionIdentifier)
                // The passed source item id takes precedence over the item's own id.
                if (sourceFeedItemId != null) {
                    videoIntent.putExtra("feed_item_id", sourceFeedItemId)
                } else if (item != null) {
                    videoIntent.putExtra("feed_item_id", item.id)
                }
                videoIntent.putExtra("article_url", referringUrl)
                videoIntent.putExtra("video_type", "type_h264")
                videoIntent.putExtra("flipboard_nav_from", flipboardNavFrom)
                videoIntent.putExtra("log_usage", saveIfNeeded)
                activity.startActivityForResult(videoIntent, 101)
            } else {
                // With no playable URL, the raw link is handed to whatever app can view it.
                activity.startActivity(Intent(Intent.ACTION_VIEW, videoUri))
            }
        }
    }

    /**
     * No result is read back, and the section is sent by its feed's remote id.
     */
    fun startVideoActivity(context: Context, url: String?, adMetricValues: AdMetricValues?, isVertical: Boolean, section: Section?) {
        val intent = Intent(context, VideoActivity::class.java).apply {
            putExtra("video_url", url)
            putExtra("impressionValues", adMetricValues)
            putExtra("extra_is_portrait", isVertical)
            if (section != null) {
                putExtra("extra_section_id", section.feed.remoteid)
            }
        }
        context.startActivity(intent)
    }

    fun playAdVideo(context: Context, videoInfo: Ad.VideoInfo, section: Section?) {
        startVideoActivity(context, videoInfo.url, videoInfo.metric_values, videoInfo.vertical, section)
    }

    fun playVideoWithAnimation(activity: FlipboardActivity, view: View, item: FeedItem?, videoUrl: String?,
                               adMetricValues: AdMetricValues?, isVertical: Boolean, videoplayerTime: Int,
                               firedQuartileMetrics: BooleanArray, section: Section?, onResult: (Intent) -> Unit) {
        // The video activity scales up from the tapped view's bounds.
        val options = ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height)
        if (item != null) {
            // The item is cached before the intent is sent, since the intent carries only the
            // item's id.
            FeedItemCache.cacheItem(item)
        }
        val intent = Intent(activity, VideoActivity::class.java).apply {
            putExtra("video_url", videoUrl)
            putExtra("impressionValues", adMetricValues)
            putExtra("vast_seek_to", videoplayerTime)
            putExtra("video_fired_imp", firedQuartileMetrics)
            // isVertical is sent as the portrait flag.
            putExtra("extra_is_portrait", isVertical)
            putExtra("feed_item_id", item?.id)
            if (section != null) {
                putExtra("extra_section_id", section.feed.remoteid)
            }
        }

        activity.startActivityWithCallback(intent, 101, object : FlipboardActivity.ResultCallback {
            override fun onActivityResult(resultCode: Int, data: Intent?) {
                // onResult runs only when the activity returns data, whatever the result code.
                data?.let(onResult)
            }
        }, options.toBundle())
    }
}

/**
 * A VAST video ad's plays: its largest mp4, from where the last play stopped and with the
 * quartiles it has reported, so that a replay resumes and reports none twice.
 */
class VideoAdPlayback(private val item: FeedItem?, private val section: Section?) {
    /**
     * Both start at 0 and an all-false array, and are overwritten from each play's result data.
     */
    private var position = 0
    private var firedQuartiles = BooleanArray(5)

    /**
     * The ad's media comes from the first creative's linear media files. The result restores
     * vast_seek_to, defaulting to 0, along with the video_fired_imp array, and the video is always
     * sent as not vertical.
     */
    fun play(view: View) = VideoLauncher.playVideoWithAnimation(view.getActivity(), view, item, selectLargestMp4(item?.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles)?.url,
            item?.flintAd?.metric_values, false, position, firedQuartiles, section) { position = it.getIntExtra("vast_seek_to", 0); firedQuartiles = it.getBooleanArrayExtra("video_fired_imp")!! }
}
