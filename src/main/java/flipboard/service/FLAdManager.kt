package flipboard.service

import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys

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
    }
}
