package flipboard.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.util.BrandSafetyChecker.isBrandSafe
import flipboard.util.Log
import flipboard.util.NativeAdHelper
import rx.Observable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import flipboard.toolbox.usage.UsageEvent

/**
 * The app's ads.
 */
class FLAdManager(val section: Section, private val adSizeProvider: AdSizeProvider) {
    /**
     * An ad the ad server placed, with what its advertiser asks of the items beside it.
     */
    class AdHolder(@JvmField val ad: Ad) {
        var brandSafetyKeys: BrandSafetyKeys? = ad.brand_safety_keys
        /** The ad network's own view of a banner ad. */
        var view: android.view.View? = null
    }

    /** The room an ad has. */
    interface AdSizeProvider {
        fun getAdWidth(): Int
        fun getAdHeight(): Int
    }

    enum class ImpressionEvent { IMPRESSION, ENGAGEMENT }

    /**
     * Asks the ad server for the section's ad at barIndex, loads it (each of the server's ads is
     * tried in turn) and places it in the section's items.
     */
    fun requestAds(barIndex: Int): Observable<AdHolder> =
            AdNetworkManager.queryAd(section.id, null, null, barIndex, null, null, null, null, null, null, null)
                    .subscribeOnIo()
                    .flatMap { result ->
                        val ads = result.ads
                        if (ads.isNullOrEmpty()) Observable.empty()
                        else NativeAdHelper.fetchAds(ads, adSizeProvider.getAdWidth(), adSizeProvider.getAdHeight(), section, null)
                    }
                    .observeOnMainThread()
                    .filter { placeAd(it) }

    /**
     * Puts the ad's item at the first position from its minimum on where the items on both sides
     * are safe for its advertiser. Returns whether it was placed.
     */
    fun placeAd(adHolder: AdHolder): Boolean {
        val ad = adHolder.ad
        val adItem = ad.item ?: return false
        if (ad.ad_type == Ad.TYPE_NO_AD) return false
        if (adItem.flintAd == null) adItem.flintAd = ad
        val items = section.items
        val keys = adHolder.brandSafetyKeys
        for (position in minOf(ad.min_pages_before_shown, items.size)..items.size) {
            val neighbours = listOfNotNull(items.getOrNull(position - 1), items.getOrNull(position))
            if (keys == null || neighbours.all { it.isBrandSafe(ad, keys) }) {
                items.add(position, adItem)
                return true
            }
        }
        return false
    }

    companion object {
        @JvmField
        val log: Log = Log.get("ads")

        /** Reports an ad metric to the ad server. */
        @JvmStatic
        fun submitMetric(metric: String?, ad: Ad?, immediate: Boolean, fromBriefing: Boolean) {
            metric ?: return
            AdNetworkManager.adMetric2(metric, 0, 0, null, null, null, fromBriefing).subscribeOnIo().subscribe({}, {})
        }

        /** Reports a video ad's quartile metric to the ad server. */
        @JvmStatic
        fun submitQuartileMetric(metric: String?, ad: Ad?, fromBriefing: Boolean, ignoreBadTracking: Boolean, immediate: Boolean) =
                submitMetric(metric, ad, immediate, fromBriefing)

        /** Reports a metric with how long the ad showed, in ms. */
        @JvmStatic
        fun submitMetricUrl(metric: String, itemDisplayTime: Long, videoDuration: Int?, videoPosition: Int?, fromBriefing: Boolean) {
            AdNetworkManager.adMetric2(metric, 0, itemDisplayTime, videoDuration, videoPosition, null, fromBriefing).subscribeOnIo().subscribe({}, {})
        }

        /** Reports an impression to the ad server and to the advertiser's impression urls. */
        @JvmStatic
        fun submitImpression(value: String?, event: ImpressionEvent, trackingUrls: List<String>?, fromBriefing: Boolean, ad: Ad?) {
            if (value != null) {
                AdNetworkManager.adImpression2(value, event.name.toLowerCase(), 0, fromBriefing).subscribeOnIo().subscribe({}, {})
            }
            trackingUrls?.let { pingTrackingUrls(it) }
        }

        /** Requests each of the urls an advertiser tracks with. */
        @JvmStatic
        fun pingTrackingUrls(urls: List<String>) {
            urls.forEach { url ->
                FlipboardManager.instance.networkMonitor.httpClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {}

                    override fun onResponse(call: Call, response: Response) = response.close()
                })
            }
        }

        /**
         * Whether ad queries ask for ads fit to be shared; a setting.
         */
        @JvmStatic
        fun isOptimizedShareEnabled() = FlipboardManager.instance.sharedPreferences.getBoolean("optimized_share", false)

        /**
         * Reports a click on an ad: its click value to the ad server, and a request to each of its
         * advertiser's click tracking urls.
         */
        @JvmStatic
        fun trackClick(clickValue: String?, clickTrackingUrls: List<String>?, ad: Ad?, fromBriefing: Boolean) {
            if (clickValue != null) {
                AdNetworkManager.adClick2(clickValue, 0, fromBriefing).subscribeOnIo().subscribe({}, {})
            }
            clickTrackingUrls?.let { pingTrackingUrls(it) }
        }

        /**
         * Reports to the ad server that the user tapped to see an ad's image in full.
         */
        @JvmStatic
        fun trackTapToExpand(metric: String, ad: Ad?, immediate: Boolean, fromBriefing: Boolean) {
            AdNetworkManager.adMetric2(metric, 0, 0, null, null, null, fromBriefing).subscribeOnIo().subscribe({}, {})
        }

        /**
         * Reports a tap on a link of an ad shown in section, then opens the link.
         */
        @JvmStatic
        fun trackClick(context: Context, section: Section, ad: Ad, url: String) {
            UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.item)
                    .set(UsageEvent.CommonEventData.section_id, section.id)
                    .set(UsageEvent.CommonEventData.ad_id, ad.ad_id)
                    .set(UsageEvent.CommonEventData.ad_type, ad.ad_type)
                    .set(UsageEvent.CommonEventData.url, url)
                    .submit()
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
