/*
 * Logs each native ad returned by a DFP pre-tagging request and keeps nothing.
 */
package flipboard.util

import flipboard.service.FLAdManager

object NativePreTagListener : com.google.android.gms.ads.formats.m.a_2 {
    override fun a(nativeAd: com.google.android.gms.ads.formats.m) {
        FLAdManager.log.info("DFP pre-tagging received an native ad")
    }
}
