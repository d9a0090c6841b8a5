package flipboard.service

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.view.View
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.toolbox.observeOnMainThread
import flipboard.model.FeedItem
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
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's ads. A manager places the ads of a section's feed, or of one item's pages: it asks the ad server for them,
 * and hands each out once its page comes and enough pages have passed since the last ad.
 */
class FLAdManager private constructor(val section: Section?, private val sectionId: String, private val item: FeedItem?,
                                      private val sizeProvider: AdSizeProvider, private val onAdReceived: (AdHolder) -> Any?) {
    /** A manager that places ads among the items of section's feed. */
    constructor(section: Section, sizeProvider: AdSizeProvider) : this(section, section.id, null, sizeProvider, {})

    /** The size of the pages the ads fill; 0 x 0 until they are laid out. */
    interface AdSizeProvider {
        fun getPageSize(): Point
    }

    private val received = CopyOnWriteArrayList<AdHolder>()
    private var lastPageShown = -1

    var pagesSinceLastAd = 0

    /** A video ad the server sent, waiting for a page. */
    var pendingVideoAd: Ad? = null

    /**
     * Asks the ad server for the ads of the item's pages from page on; each that comes goes to the
     * callback. Sponsored items get none.
     */
    fun requestAds(page: Int, pagesSinceLastAd: Int, sponsored: Boolean) {
        this.pagesSinceLastAd = pagesSinceLastAd
        if (sponsored) return
        AdNetworkManager.queryAd(sectionId, null, null, page, item?.id, null, null, null, null, null, false).subscribeOnIo().subscribe({ reply ->
            reply.ads.orEmpty().forEach { ad ->
                if (ad.item?.isVideoAd == true) {
                    // Its item carries the ad, as a placed ad's does, for its metric values and impression.
                    ad.item!!.flintAd = ad
                    pendingVideoAd = ad
                } else {
                    val holder = AdHolder(ad)
                    received.add(holder)
                    onAdReceived(holder)
                }
            }
        }, { log.warn("ad query failed: %s", it) })
    }

    /**
     * The next ad to place after currentPage, other than skip: one whose page is far enough from the
     * last ad, once the pages have a size. Sponsored items get none.
     */
    fun nextAd(currentPage: Int, skip: AdHolder?, sponsored: Boolean): AdHolder? {
        val size = sizeProvider.getPageSize()
        if (sponsored || size.x == 0 || size.y == 0) return null
        val next = received.firstOrNull {
            it !== skip && it.ad.page > currentPage && pagesSinceLastAd + it.ad.page - currentPage - 1 >= it.ad.min_pages_before_shown
        } ?: return null
        received.remove(next)
        return next
    }

    /**
     * Counts page (moved by offset) as shown, once; an ad on it starts the count again. Pages of
     * sponsored items don't count.
     */
    fun onPageShown(page: Int, ad: Ad?, offset: Int, sponsored: Boolean) {
        if (sponsored || page + offset <= lastPageShown) return
        lastPageShown = page + offset
        pagesSinceLastAd = if (ad != null) 0 else pagesSinceLastAd + 1
    }

    /** Drops the ads of page, after they failed or were placed; page -1 drops them all. */
    fun recordAdResult(page: Int, failed: Boolean) {
        received.removeAll { page == -1 || it.ad.page == page }
        if (failed) log.info("the ad of page %d failed", page)
    }

    /**
     * An ad the ad server placed, with what its advertiser asks of the items beside it.
     */
    class AdHolder(@JvmField val ad: Ad) {
        var brandSafetyKeys: BrandSafetyKeys? = ad.brand_safety_keys
        /** The ad network's own view of a banner ad. */
        var view: android.view.View? = null

        /** The ad's full-page image, if it has one. */
        @JvmField
        val asset: Ad.Asset? = ad.assets?.firstOrNull()
    }

    enum class ImpressionEvent { IMPRESSION, ENGAGEMENT }

    /**
     * Asks the ad server for the section's ad at barIndex, loads it (each of the server's ads is
     * tried in turn) and places it in the section's items.
     */
    fun requestAds(barIndex: Int): Observable<AdHolder> =
            AdNetworkManager.queryAd(sectionId, null, null, barIndex, null, null, null, null, null, null, null)
                    .subscribeOnIo()
                    .flatMap { result ->
                        val ads = result.ads
                        if (ads.isNullOrEmpty()) Observable.empty()
                        else NativeAdHelper.fetchAds(ads, sizeProvider.getPageSize().x, sizeProvider.getPageSize().y, section, null)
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
        // The item a tap opens carries the ad and its click value, so it opens as a NativeAdItem.
        with(adItem.primaryItem) { if (flintAd == null) flintAd = ad; if (clickValue == null) clickValue = ad.click_value; if (clickTrackingUrls == null) clickTrackingUrls = ad.click_tracking_urls }
        val items = section!!.items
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
            AdNetworkManager.adMetric(metric, 0, 0, null, null, null, fromBriefing).subscribeOnIo().subscribe({}, {})
        }

        /** Reports a video ad's quartile metric to the ad server. */
        @JvmStatic
        fun submitQuartileMetric(metric: String?, ad: Ad?, fromBriefing: Boolean, ignoreBadTracking: Boolean, immediate: Boolean) =
                submitMetric(metric, ad, immediate, fromBriefing)

        /** Reports a metric with how long the ad showed, in ms. */
        @JvmStatic
        fun submitMetricUrl(metric: String, itemDisplayTime: Long, videoDuration: Int?, videoPosition: Int?, fromBriefing: Boolean) {
            AdNetworkManager.adMetric(metric, 0, itemDisplayTime, videoDuration, videoPosition, null, fromBriefing).subscribeOnIo().subscribe({}, {})
        }

        /** Reports an impression to the ad server and to the advertiser's impression urls. */
        @JvmStatic
        fun submitImpression(value: String?, event: ImpressionEvent, trackingUrls: List<String>?, fromBriefing: Boolean, ad: Ad?) {
            if (value != null) {
                AdNetworkManager.adImpression(value, event.name.toLowerCase(), 0, fromBriefing).subscribeOnIo().subscribe({}, {})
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
        @JvmStatic
        fun create(sectionId: String, item: FeedItem, sizeProvider: AdSizeProvider, onAdReceived: (AdHolder) -> Any?) =
                FLAdManager(null, sectionId, item, sizeProvider, onAdReceived)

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
                AdNetworkManager.adClick(clickValue, 0, fromBriefing).subscribeOnIo().subscribe({}, {})
            }
            clickTrackingUrls?.let { pingTrackingUrls(it) }
        }

        /**
         * Reports to the ad server that the user tapped to see an ad's image in full.
         */
        @JvmStatic
        fun trackTapToExpand(metric: String, ad: Ad?, immediate: Boolean, fromBriefing: Boolean) {
            AdNetworkManager.adMetric(metric, 0, 0, null, null, null, fromBriefing).subscribeOnIo().subscribe({}, {})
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
