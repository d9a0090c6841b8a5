/*
 * Wraps an OMID native ad session with video event reporting: each public method forwards one
 * playback event to the object held in videoAdSession. Instances come only from create(), which
 * returns null unless OmidManager is activated, and also when construction throws. finish() clears
 * the held object before finishing the base session, so any event called afterwards returns null
 * without forwarding.
 */
package flipboard.ads

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.video.PlayerState
import com.iab.omid.library.flipboard.adsession.video.Position
import com.iab.omid.library.flipboard.adsession.video.a_2
import com.iab.omid.library.flipboard.adsession.video.b
import flipboard.model.VendorVerification
import java.net.MalformedURLException

class VideoAdSession @Throws(MalformedURLException::class) private constructor(view: View, context: Context, verifications: List<VendorVerification>?)
         : NativeAdSession(view, context, verifications, true) {

    /**
     * Built once from the inherited adSession at construction and set to null by finish().
     */
    private var videoAdSession: b? = b.a(adSession)
    /**
     * Limits sendStandalonePosition to one successful send per instance.
     */
    private var standaloneSent = false

    // Each event logs OMID failures instead of throwing; null means no session or a failed call.
    fun start(duration: Float, volume: Float): Unit? {
        return try {
            videoAdSession?.a(duration, volume)
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    fun resume(): Unit? {
        return try {
            videoAdSession?.f()
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    fun pause(): Unit? {
        return try {
            videoAdSession?.e()
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    fun firstQuartile(): Unit? {
        return try {
            videoAdSession?.a()
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    fun midpoint(): Unit? {
        return try {
            videoAdSession?.b()
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    fun thirdQuartile(): Unit? {
        return try {
            videoAdSession?.c()
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    fun complete(): Unit? {
        return try {
            videoAdSession?.d()
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    /**
     * expand and collapse report the player state through the same forwarding, with EXPANDED or
     * COLLAPSED as the argument.
     */
    fun expand(): Unit? {
        return try {
            videoAdSession?.a(PlayerState.EXPANDED)
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    fun collapse(): Unit? {
        return try {
            videoAdSession?.a(PlayerState.COLLAPSED)
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    override fun finish(): Unit? {
        return try {
            // Cleared before super.finish(), so the field is null even if finishing the base
            // session throws.
            videoAdSession = null
            super.finish()
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    fun sendStandalonePosition(): Unit? {
        return try {
            videoAdSession?.let {
                // The flag is set only after the call returns, so a send that throws is attempted
                // again on the next call.
                if (!standaloneSent) {
                    it.a(a_2.a(Position.STANDALONE))
                    standaloneSent = true
                }
            }
        } catch (e: Exception) {
            OmidManager.logger.invoke(e, null)
            null
        }
    }

    companion object {

        /**
         * Both an inactive OmidManager and any exception from the constructor,
         * MalformedURLException included, end in null, so callers must handle a missing session.
         */
        fun create(nativeAdView: View, adContext: Context, verifications: List<VendorVerification>?): VideoAdSession? {
            try {
                if (OmidManager.isActivated()) {
                    return VideoAdSession(nativeAdView, adContext, verifications)
                }
            } catch (e: Exception) {
                OmidManager.logger.invoke(e, null)
            }
            return null
        }
    }
}
