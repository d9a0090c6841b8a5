/*
 * Handles the server reply to saving an item to a read-later service. On success it posts a task
 * to ItemActions.handler that submits a read_later usage event and then toasts a saved message. On
 * failure it logs a warning with the service key, the item URL and the message, then posts a toast
 * with the error title. Both messages are formatted with serviceName.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Flap
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

class ReadLaterCallback(
        private val item: FeedItem,
        private val service: ConfigService,
        private val activity: FlipboardActivity,
        private val serviceName: String,
        private val serviceKey: String
) : Flap.ResponseCallback {

    override fun onSuccess(o: Any?) {
        // This cast throws unless the reply is a non-null Map, so a malformed success reply never
        // posts the task; the map itself is not read.
        o as Map<String, Any>
        ItemActions.handler.post(ReadLaterSuccessTask())
    }

    override fun onFailure(msg: String) {
        ItemActions.log.warn("failed to save item to %s [%s]: %s", serviceKey, item.sourceURL, msg)
        ItemActions.handler.post {
            val s = Format.format(activity.getString(R.string.read_later_error_title_format), serviceName)
            activity.toaster.showMessage(s)
        }
    }

    private inner class ReadLaterSuccessTask : Runnable {
        override fun run() {
            // The event carries the item's id, section, URL, partner and type, with service.id as
            // the type field, and it is submitted before the toast appears.
            UsageEvent.create(UsageEvent.EventAction.read_later, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.item_id, item.id)
                    .set(UsageEvent.CommonEventData.section_id, item.sectionID)
                    .set(UsageEvent.CommonEventData.url, item.sourceURL)
                    .set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
                    .set(UsageEvent.CommonEventData.item_type, item.type)
                    .set(UsageEvent.CommonEventData.type, service.id)
                    .submit()
            val s = Format.format(activity.getString(R.string.saved_to_read_later_service_format), serviceName)
            activity.toaster.showMessage(s)
        }
    }
}
