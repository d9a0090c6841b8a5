/*
 * Logs each banner ad that a DFP pre-tagging request hands back, and does nothing else.
 */
package flipboard.util

import flipboard.service.FLAdManager

object BannerPreTagListener : com.google.android.gms.ads.formats.k {
    override fun a(adView: com.google.android.gms.ads.a.d) {
        FLAdManager.log.info("DFP pre-tagging received an banner ad")
    }
}
