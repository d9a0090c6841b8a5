/*
 * Holds the shared subject and holder for a unified DFP request. The Int override fails the
 * subject with an IOException, a() reports a click through FLAdManager with the ad's click fields,
 * and the other two overrides emit nothing; the holder itself comes from the native or banner
 * listener.
 */
package flipboard.util

import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import rx.subjects.Subject
import java.io.IOException

class DfpAdListener(
        private val subject: Subject<AdHolder, AdHolder>,
        private val adHolder: AdHolder,
        private val fromBriefing: Boolean
) : com.google.android.gms.ads.a_2() {

    override fun b() {
        FLAdManager.log.info("DFP Ad loaded")
    }

    override fun f() {
    }

    override fun a(errorCode: Int) {
        FLAdManager.log.info("DFP ad request is failed to load, error code (${"{" + errorCode + "}"})")
        // When the request came through fetchAds, this error lets it move on to the next candidate
        // ad.
        subject.onError(IOException("DFP ad request is failed to load, error code (${"{" + errorCode + "}"})"))
    }

    override fun a() {
        FLAdManager.trackClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, fromBriefing)
    }
}
