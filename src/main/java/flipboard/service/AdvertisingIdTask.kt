/*
 * Builds and submits an app enter usage event tagged with the target id, adding the Google Play
 * advertising id and its limit-tracking flag when they can be read. When no id info comes back, or
 * Play services are unavailable or need repair, FlipboardManager marks ads unavailable; an
 * IOException is only printed and the event is still sent. The pending navFrom and URL are copied
 * into the event and then cleared on the manager, so each is reported once.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException

class AdvertisingIdTask internal constructor(private val manager: FlipboardManager, private val targetId: String) : Runnable {

    override fun run() {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        event[UsageEvent.CommonEventData.target_id] = targetId
        try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(manager.context)
            if (adInfo == null) {
                FlipboardManager.markAdsUnavailable(manager)
            } else {
                event["ads_tracking_id"] = adInfo.id
                event["limit_ads_tracking"] = adInfo.isLimitAdTrackingEnabled
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesNotAvailableException) {
            FlipboardManager.markAdsUnavailable(manager)
        } catch (e: GooglePlayServicesRepairableException) {
            FlipboardManager.markAdsUnavailable(manager)
        }

        if (manager.navFrom != null) {
            event[UsageEvent.CommonEventData.nav_from] = manager.navFrom
            manager.navFrom = null
        }
        event[UsageEvent.CommonEventData.url] = manager.pendingUrl
        manager.pendingUrl = null
        event.submit()
    }
}
