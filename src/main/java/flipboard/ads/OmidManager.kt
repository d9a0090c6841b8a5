/*
 * Process-wide holder for the measurement SDK: activation state, the error logger, the partner
 * identity, the bundled script, and helpers for web view sessions and device volume. activate must
 * run before sessions are built, because until then isActivated is false, so
 * NativeAdSession.create returns null, and logger is a no-op.
 */
package flipboard.ads

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import android.webkit.WebView
import com.iab.omid.library.flipboard.Omid
import com.iab.omid.library.flipboard.adsession.AdSession
import com.iab.omid.library.flipboard.adsession.AdSessionConfiguration
import com.iab.omid.library.flipboard.adsession.AdSessionContext
import com.iab.omid.library.flipboard.adsession.Owner
import com.iab.omid.library.flipboard.adsession.Partner
import java.io.IOException
import java.nio.charset.StandardCharsets

object OmidManager {
    private var activated = false
    fun isActivated() = activated

    /**
     * The setter is private, so only activate can replace this.
     */
    var logger: ((Throwable, String?) -> Unit) = { _, _ -> }
        private set

    internal val partner = Partner.createPartner("Flipboard", "1.0")

    /**
     * On IOException only a debug line is logged and the method returns without any script
     * content, so sessions can still be created.
     */
    fun readOmidScript(context: Context): String {
        var jsFileContent = ""
        try {
            val id = R.raw.omsdk_v1
            context.resources.openRawResource(id).use { inputStream ->
                val b = ByteArray(inputStream.available())
                val r = inputStream.read(b)
                jsFileContent = String(b, 0, r, StandardCharsets.UTF_8)
            }
        } catch (e: IOException) {
            Log.d("Omid","Yikes, omid resource not found")
        }
        return jsFileContent
    }

    fun activate(application: Application, logToServer: (Throwable, String?) -> Unit) {
        activated = Omid.activateWithOmidApiVersion(Omid.getVersion(), application)
        // The logger is installed even when activation fails, so the incompatibility report below
        // and later errors still reach it.
        logger = logToServer

        if (!activated) {
            logToServer(RuntimeException("Can not activate Omid. Versions are incompatible"), null)
        }
    }

    /**
     * Builds an HTML session for the given web view with a native impression owner and no video
     * owner. It does not check isActivated.
     */
    fun createWebViewSession(webView: WebView): AdSession {
        val adSessionContext = AdSessionConfiguration.createAdSessionConfiguration(Owner.NATIVE, null)
        val adSession = AdSession.createAdSession(adSessionContext, AdSessionContext.createHtmlAdSessionContext(partner, webView, ""))
        adSession.a(webView)
        return adSession
    }

    fun getDeviceVolume(context: Context): Float {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audioCurrentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val audioMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        // A zero maximum would make the division meaningless, and a muted or negative level
        // reports as silent.
        if (audioMaxVolume <= 0 || audioCurrentVolume <= 0) {
            return 0f
        }
        // The volume is returned as a fraction clamped to at most 1, for example a current level
        // of 7 with a maximum of 15 gives about 0.467.
        val volume = audioCurrentVolume / audioMaxVolume.toFloat()
        return if (volume > 1f) {
            1f
        } else {
            volume
        }
    }
}
