package flipboard.ads

import android.webkit.WebView
import com.iab.omid.library.flipboard.adsession.b

class WebAdSession private constructor(view: WebView) : AdSessionBase() {

    /**
     * Created once per instance, so getAdSession always returns this same session.
     */
    private val omidSession: b = OmidManager.createWebViewSession(view)

    override fun getAdSession(): b = omidSession

    companion object {

        fun create(adWebView: WebView): WebAdSession? {
            try {
                // Returns null when OMID is inactive or session creation throws; the failure is
                // logged.
                if (OmidManager.isActivated()) {
                    return WebAdSession(adWebView)
                }
            } catch (e: Exception) {
                OmidManager.getLogger().invoke(e, null)
            }
            return null
        }
    }
}
