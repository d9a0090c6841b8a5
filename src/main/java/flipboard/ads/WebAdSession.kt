/*
 * Supplies an OMID session for an ad in a WebView to AdSessionBase: OmidManager creates it once at
 * construction and it is exposed as adSession. create() gives null if OmidManager is inactive or
 * creation throws.
 */
package flipboard.ads

import android.webkit.WebView
import com.iab.omid.library.flipboard.adsession.AdSession

class WebAdSession private constructor(view: WebView) : AdSessionBase() {

    private val omidSession: AdSession = OmidManager.createWebViewSession(view)

    override val adSession: AdSession get() = omidSession

    companion object {

        fun create(adWebView: WebView): WebAdSession? {
            try {
                if (OmidManager.isActivated()) {
                    return WebAdSession(adWebView)
                }
            } catch (e: Exception) {
                OmidManager.logger.invoke(e, null)
            }
            return null
        }
    }
}
