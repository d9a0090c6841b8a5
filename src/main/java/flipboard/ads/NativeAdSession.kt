/*
 * Builds a measurement session for a native ad view. It reads the bundled measurement script and
 * collects vendor verification resources with usable URLs. It then creates the session with those
 * resources and passes in the view during construction. The Factory companion is the guarded entry
 * point: it yields null instead of a session when measurement is not activated or construction
 * throws.
 */
package flipboard.ads

import android.content.Context
import android.view.View
import android.webkit.URLUtil
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.VerificationScriptResource
import flipboard.model.VendorVerification
import java.net.URL

open class NativeAdSession(
        nativeAdView: View,
        adContext: Context,
        vendorVerifications: List<VendorVerification>?,
        isNativeVideoAd: Boolean)
: AdSessionBase() {
    override val adSession: AdSession

    init {
        // Video events get a native owner only for video ads. Because create always passes false,
        // sessions made through the factory have no video event owner.
        val videoEventOwner = if (isNativeVideoAd) {
            Owner.NATIVE
        } else {
            null
        }
        val adSessionContext = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, videoEventOwner)
        val omidJsFileContent = OmidManager.readOmidScript(adContext)

        val verificationScriptResources = arrayListOf<VerificationScriptResource>()
        // Entries whose URL is null or fails URLUtil.isValidUrl are skipped silently. The rest use
        // the with-parameters variant only when verificationParameters is non-null.
        vendorVerifications?.forEach {
            val url = it.url
            if (url?.let(URLUtil::isValidUrl) == true) {
                if (it.verificationParameters == null) {
                    verificationScriptResources += VerificationScriptResource.createVerificationScriptResourceWithoutParameters(it.vendorKey, URL(url))
                } else {
                    verificationScriptResources += VerificationScriptResource.createVerificationScriptResourceWithParameters(it.vendorKey, URL(url), it.verificationParameters)
                }
            }
        }

        adSession = AdSession.createAdSession(
                adSessionContext,
                AdSessionContext.createNativeAdSessionContext(
                        OmidManager.partner,
                        omidJsFileContent,
                        verificationScriptResources, ""))
        adSession.a(nativeAdView)
    }

    companion object Factory {
        /**
         * Any exception from construction is logged and turned into null, so callers must handle a
         * missing session rather than a thrown error.
         */
        fun create(
                nativeAdView: View,
                adContext: Context,
                vendorVerifications: List<VendorVerification>?): NativeAdSession? {
            return try {
                if (OmidManager.isActivated()) {
                    NativeAdSession(
                            nativeAdView,
                            adContext,
                            vendorVerifications,
                            false)
                } else {
                    null
                }
            } catch (ex: Exception) {
                OmidManager.logger(ex, null)
                null
            }
        }
    }
}
