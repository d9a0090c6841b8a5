/*
 * Completes a unified DFP request when a banner view comes back. It relabels the holder's ad as a
 * standard mraid-adx item, wraps the view in a PublisherAdItemView and tags the item with
 * attachAdItem. It then emits the holder once and completes the shared subject.
 */
package flipboard.util

import com.google.android.gms.ads.b_2
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.model.DfpAdSize
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import flipboard.service.FlipboardManager
import flipboard.util.NativeAdHelper.attachAdItem
import rx.subjects.Subject

class DfpBannerListener(
        private val adHolder: AdHolder,
        private val fromBriefing: Boolean,
        private val subject: Subject<AdHolder, AdHolder>,
        private val builder: b_2.a_2,
        private val dfpAdSizes: List<DfpAdSize>
) : com.google.android.gms.ads.formats.k {
    override fun a(adView: com.google.android.gms.ads.a.d) {
        FLAdManager.log.info("DFP unified request banner ad loaded")
        adHolder.ad.ad_type = "standard"
        adHolder.ad.item.apply {
            type = "mraid-adx"
            // Only the size actually served is kept: a 300x250 view leaves a single 300x250 entry,
            // even if more sizes were offered.
            dfp_ad_sizes = listOf<DfpAdSize>(DfpAdSize(adView.adSize.a(), adView.adSize.b()))
        }

        adHolder.view = PublisherAdItemView(FlipboardManager.instance.appContext).apply {
            setFromBriefing(fromBriefing)
            setPublisherAdView(adView)
            setItem(null, adHolder.ad.item)
        }

        adHolder.attachAdItem()
        subject.onNext(adHolder)
        subject.onCompleted()
    }
}
