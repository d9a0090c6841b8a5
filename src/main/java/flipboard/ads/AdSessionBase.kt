/*
 * Gives ad sessions shared start, impression and finish calls that catch every exception, report
 * it through OmidManager.logger and return null instead, so measurement errors never reach the
 * caller.
 */
package flipboard.ads

import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

abstract class AdSessionBase {
    abstract val adSession: AdSession
    /**
     * Lazy, so the events object is built from the subclass's adSession only on first use, after
     * the subclass's init has assigned it.
     */
    private val adEvents: AdEvents by lazy { AdEvents.createAdEvents(adSession) }

    /**
     * Returns Unit when the call succeeds and null when it threw, so a caller can tell the two
     * apart.
     */
    fun notifyImpression(): Unit? {
        return try {
            adEvents.a()
        } catch (ex: Exception) {
            OmidManager.logger(ex, null)
            null
        }
    }

    fun start(): Unit? {
        return try {
            adSession.a()
        } catch (ex: Exception) {
            OmidManager.logger(ex, null)
            null
        }
    }

    /**
     * Open so subclasses can add their own teardown around the base call.
     */
    open fun finish(): Unit? {
        return try {
            adSession.b()
        } catch (ex: Exception) {
            OmidManager.logger(ex, null)
            null
        }
    }
}
