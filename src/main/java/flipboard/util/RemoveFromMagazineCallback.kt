/*
 * Handles the reply to removing an item from a magazine. On success it sets the section's
 * itemRemoved flag, posts a task to the main thread that publishes a HiddenItemMessage for the
 * item on the session message bus, and clears the session's isRefreshing flag. On failure it logs
 * the message and posts a delete-failed toast through ItemActions.handler.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User

class RemoveFromMagazineCallback(
        private val section: Section,
        private val item: FeedItem,
        private val activity: FlipboardActivity
) : Flap.ResponseCallback {

    override fun onSuccess(o: Any?) {
        ItemActions.log.debug("item succesfully removed from magazine: %s", o)
        section.itemRemoved = true
        FlipboardManager.instance.postOnMainThread(RemoveFromMagazineRefresh())
        FlipboardManager.instance.session.isRefreshing = false
    }

    override fun onFailure(s: String) {
        ItemActions.log.debug("failure removing item from magazine: %s", s)
        ItemActions.handler.post { activity.toaster.showMessage(activity.resources.getString(R.string.flip_error_delete_failed)) }
    }

    private inner class RemoveFromMagazineRefresh : Runnable {
        override fun run() {
            FlipboardManager.instance.session.messageBus.publish(User.HiddenItemMessage(item, R.string.hidden_item_text_removed))
        }
    }
}
