/*
 * Handles the reply to sharing an item to a service. On success it logs, submits a share usage
 * event with nav_from set, and may post a task that toasts a title and marks the item shared. On
 * failure it logs a warning and shows an error dialog built from the service's provenance text.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.DialogUtils
import flipboard.gui.ServiceStrings
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Flap
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents

class ShareCallback(
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val service: ConfigService,
        private val activity: FlipboardActivity
        ): Flap.ResponseCallback {

    /**
     * Runs through ItemActions.handler; it shows the message first and then calls setShared on the
     * item.
     */
    inner class ShareSuccessTask(private val message: String) : Runnable {
        override fun run() {
            activity.toaster.showMessage(message)
            item.setShared()
        }
    }

    override fun onSuccess(o: Any?) {
        // This cast throws unless the reply is a non-null Map, and in that case nothing below
        // runs; the map itself is not read.
        o as Map<String, Any>
        ItemActions.log.info("successfully shared %6s", item.id)
        // item.isSection chooses the section category over the item category for the event.
        val event = UsageEvents.createItemUsageEvent(if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit(true)
        // When pastTenseShareAlertTitle returns null, no task is posted, so item.setShared is
        // skipped as well.
        service.pastTenseShareAlertTitle()?.let { title ->
            ItemActions.handler.post(ShareSuccessTask(title))
        }
    }

    override fun onFailure(message: String) {
        ItemActions.log.warn("failed to share %s: %s", item.id, message)
        DialogUtils.showError(activity, ServiceStrings.formatProvenance(activity, service))
    }
}
