package flipboard.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.toolbox.subscribeOnIo
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import flipboard.toolbox.usage.UsageEvent

/**
 * The app's ads.
 */
class FLAdManager {
    /**
     * An ad the ad server placed, with what its advertiser asks of the items beside it.
     */
    class AdHolder(@JvmField val ad: Ad) {
        val brandSafetyKeys: BrandSafetyKeys? get() = ad.brand_safety_keys
    }

    companion object {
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
