package flipboard.service

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.view.View
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.toolbox.subscribeOnIo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's ads. A manager places the ads of one item's pages: it asks the ad server for them,
 * and hands each out once its page comes and enough pages have passed since the last ad.
 */
class FLAdManager private constructor(private val sectionId: String, private val item: FeedItem, private val sizeProvider: AdSizeProvider,
                                      private val onAdReceived: (AdHolder) -> Any?) {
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
        AdNetworkManager.queryAd(sectionId, null, null, page, item.id, null, null, null, null, null, false).subscribeOnIo().subscribe({ reply ->
            reply.ads.orEmpty().forEach { ad ->
                if (ad.item?.isVideoAd == true) {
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
        val brandSafetyKeys: BrandSafetyKeys? get() = ad.brand_safety_keys

        /** The ad's full-page image, if it has one. */
        @JvmField
        val asset: Ad.Asset? = ad.assets?.firstOrNull()

        /** The view an ad that draws itself shows in. */
        lateinit var adView: View
    }

    companion object {
        @JvmField
        val log: Log = Log.get("ads")

        @JvmStatic
        fun create(sectionId: String, item: FeedItem, sizeProvider: AdSizeProvider, onAdReceived: (AdHolder) -> Any?) =
                FLAdManager(sectionId, item, sizeProvider, onAdReceived)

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
            clickTrackingUrls?.forEach { url ->
                FlipboardManager.instance.networkMonitor.httpClient.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {}

                    override fun onResponse(call: Call, response: Response) = response.close()
                })
            }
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
