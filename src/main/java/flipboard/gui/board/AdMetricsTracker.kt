/*
 * Reports video ad progress and interactions to ad metrics, tracking-URL pings, a video ad session
 * and analytics. Both fireQuartileEvents overloads funnel into a synchronized dispatcher that
 * turns a percent viewed into a quartile index from 0 to 4. It fires every quartile from that
 * index back to the last one already fired, marking each one in a caller-owned flag array so later
 * calls skip it. Video session callbacks are posted to the main thread, while metrics, pings and
 * analytics run on the calling thread. Pause, expand and rewind each submit one metric, and pause
 * and expand also ping any matching tracking URLs.
 */
package flipboard.gui.board

import android.content.Context
import android.os.Bundle
import flipboard.ads.OmidManager
import flipboard.ads.VideoAdSession
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.util.CrashLogger

object AdMetricsTracker {

    /**
     * Kotlin entry point with defaults; impressionCallback runs only when quartile 0 fires for an
     * item that has a flint ad.
     */
    @JvmStatic
    fun fireQuartileEvents(item: FeedItem? = null, percentViewed: Int, adMetricValues: AdMetricValues?,
                           videoAdSession: VideoAdSession? = null, videoDuration: Float = 0f,
                           context: Context? = null, trackings: List<Tracking>?, quartileFlags: BooleanArray,
                           ignoreBadTracking: Boolean, dispatchImmediately: Boolean, impressionCallback: () -> Unit = {}) {
        dispatchQuartileEvents(item, percentViewed, adMetricValues, videoAdSession, videoDuration,
                context, trackings, quartileFlags, ignoreBadTracking, dispatchImmediately, impressionCallback)
    }

    /**
     * Fixed-arity overload for Java callers that always dispatches immediately and uses the
     * default no-op impression callback.
     */
    @JvmStatic
    fun fireQuartileEvents(item: FeedItem?, percentViewed: Int, adMetricValues: AdMetricValues?,
                           videoAdSession: VideoAdSession?, videoDuration: Float, context: Context?,
                           trackings: List<Tracking>?, quartileFlags: BooleanArray, ignoreBadTracking: Boolean) {
        fireQuartileEvents(item, percentViewed, adMetricValues, videoAdSession, videoDuration,
                context, trackings, quartileFlags, ignoreBadTracking, true)
    }

    @JvmStatic
    @Synchronized
    private fun dispatchQuartileEvents(item: FeedItem?, percentViewed: Int, adMetricValues: AdMetricValues?,
                                       videoAdSession: VideoAdSession?, videoDuration: Float, context: Context?,
                                       trackings: List<Tracking>?, quartileFlags: BooleanArray,
                                       ignoreBadTracking: Boolean, dispatchImmediately: Boolean, impressionCallback: () -> Unit) {
        // Out-of-range percentages are logged as non-fatal and ignored, leaving every flag
        // unchanged.
        if (percentViewed < 0 || percentViewed > 100) {
            CrashLogger.logNonFatal(IllegalStateException("Position percentage is wrong $percentViewed"), null)
            return
        }
        // Integer division maps 0–24 to 0, 25–49 to 1 and so on, and only exactly 100 reaches 4;
        // for example, 60 gives 2.
        val quartile = percentViewed / 25
        // walk back from the current quartile until one that was already fired
        val firableQuartiles = (quartile downTo 0).takeWhile { !quartileFlags[it] }
        for (num in firableQuartiles) {
            // Without metric values nothing is marked, so the same quartiles stay firable on the
            // next call.
            if (adMetricValues != null) {
                quartileFlags[num] = true
                FLAdManager.submitQuartileMetric(adMetricValues.getImpressionForPosition(num), null, false, ignoreBadTracking, dispatchImmediately)
                // Tracking pings, session callbacks and analytics all require a non-null trackings
                // list, but the quartile metric above does not.
                if (trackings != null) {
                    when (num) {
                        0 -> {
                            // call start tracking
                            fireTrackingUrls(trackings.find { it.start != null }?.start)
                            // Falls back to volume 0 when no context is given.
                            val volume = context?.let { OmidManager.getDeviceVolume(it) } ?: 0f
                            FlipboardManager.instance.postOnMainThread {
                                videoAdSession?.start(videoDuration, volume)
                            }
                            if (item != null) {
                                val flintAd = item.flintAd
                                if (flintAd != null) {
                                    // Combines the ad's own impression URLs with any VAST
                                    // impression URLs; the list may end up empty.
                                    val impressions = arrayListOf<String>()
                                    if (flintAd.impression_tracking_urls != null) {
                                        impressions.addAll(flintAd.impression_tracking_urls!!)
                                    }
                                    val vastMedia = item.vast
                                    if (vastMedia != null && vastMedia.ad?.impression != null) {
                                        impressions.addAll(vastMedia.ad!!.impression!!)
                                    }
                                    FLAdManager.submitImpression(flintAd.impressionValue, FLAdManager.ImpressionEvent.IMPRESSION, impressions, false, flintAd)
                                    FlipboardManager.instance.postOnMainThread {
                                        videoAdSession?.notifyImpression()
                                    }
                                    // Runs synchronously on the calling thread after the
                                    // impression is submitted.
                                    impressionCallback()
                                    val bundle = Bundle()
                                    bundle.putString("content_type", flintAd.ad_type)
                                    FlipboardManager.instance.getAnalytics().logEvent("see_ad", bundle)
                                }
                            }
                            // Logged even when the item or its flint ad is missing.
                            FlipboardManager.instance.getAnalytics().logEvent("playback_percent_0", null)
                        }

                        1 -> {
                            // first quartile
                            fireTrackingUrls(trackings.find { it.firstQuartile != null }?.firstQuartile)
                            FlipboardManager.instance.postOnMainThread {
                                videoAdSession?.firstQuartile()
                            }
                            FlipboardManager.instance.getAnalytics().logEvent("playback_percent_25", null)
                        }

                        2 -> {
                            // mid quartile
                            fireTrackingUrls(trackings.find { it.midpoint != null }?.midpoint)
                            FlipboardManager.instance.postOnMainThread {
                                videoAdSession?.midpoint()
                            }
                            FlipboardManager.instance.getAnalytics().logEvent("playback_percent_50", null)
                        }

                        3 -> {
                            // third quartile
                            fireTrackingUrls(trackings.find { it.thirdQuartile != null }?.thirdQuartile)
                            FlipboardManager.instance.postOnMainThread {
                                videoAdSession?.thirdQuartile()
                            }
                            FlipboardManager.instance.getAnalytics().logEvent("playback_percent_75", null)
                        }

                        4 -> {
                            // video complete
                            fireTrackingUrls(trackings.find { it.complete != null }?.complete)
                            FlipboardManager.instance.postOnMainThread {
                                videoAdSession?.complete()
                            }
                            FlipboardManager.instance.getAnalytics().logEvent("playback_percent_100", null)
                        }

                    }
                }
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun firePauseEvents(adMetricValues: AdMetricValues?, item: Ad?, trackings: List<Tracking>?, ignoreBadTracking: Boolean) {
        // A null adMetricValues passes a null metric; the pause URLs are pinged afterwards either
        // way.
        FLAdManager.submitMetric(adMetricValues?.pause, item, true, ignoreBadTracking)
        fireTrackingUrls(trackings?.find { it.pause != null }?.pause)
    }

    /**
     * Delegates with a null session and null trackings, so only the tap-to-expand metric is
     * submitted.
     */
    fun fireExpandEvents(tracker: AdMetricsTracker, adMetricValues: AdMetricValues?, item: Ad?) = tracker.fireExpandEvents(adMetricValues, item, null, null)

    @Synchronized
    fun fireExpandEvents(adMetricValues: AdMetricValues?, item: Ad?, videoAdSession: VideoAdSession? = null, trackings: List<Tracking>?) {
        FLAdManager.submitMetric(adMetricValues?.tap_to_expand, item, true, false)
        // Called directly on the calling thread, unlike the quartile session callbacks.
        videoAdSession?.expand()
        fireTrackingUrls(trackings?.find { it.fullscreen != null }?.fullscreen)
    }

    @JvmStatic
    @Synchronized
    fun fireRewindEvents(adMetricValues: AdMetricValues?, item: Ad?, ignoreBadTracking: Boolean) {
        // Only the rewind metric is submitted; no tracking URLs are pinged.
        FLAdManager.submitMetric(adMetricValues?.rewind, item, true, ignoreBadTracking)
    }

    @JvmStatic
    private fun fireTrackingUrls(trackingUrls: List<String>?) {
        // A null list is skipped; otherwise the whole list goes to one ping call.
        trackingUrls?.apply { FLAdManager.pingTrackingUrls(this) }
    }
}
