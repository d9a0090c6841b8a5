/*
 * Completes a unified DFP request when a native ad arrives. It builds the feed item through
 * NativeAdHelper and emits the holder once.
 */
package flipboard.util

import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import rx.subjects.Subject

class DfpNativeListener(
        private val subject: Subject<AdHolder, AdHolder>,
        private val adHolder: AdHolder
) : com.google.android.gms.ads.formats.m.a_2 {
    override fun a(nativeAd: com.google.android.gms.ads.formats.m) {
        FLAdManager.log.info("DFP unified request native ad loaded")
        // When nativeAd.j().f() is true and the native video config flag is off, the subject fails
        // instead and nothing is emitted.
        if (nativeAd.j().f() && !NativeAdHelper.isNativeVideoAdEnabled()) {
            subject.onError(IllegalStateException("Video ads from DFP is not supported yet"))
            return
        }
        adHolder.ad.item = NativeAdHelper.createDfpNativeItem(nativeAd, adHolder)
        subject.onNext(adHolder)
        subject.onCompleted()
    }
}
