package flipboard.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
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
