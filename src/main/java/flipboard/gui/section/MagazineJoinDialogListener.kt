/*
 * Dialog listener that posts the given message as commentary on the section when the positive
 * button is clicked. On success it refreshes the user, then either refreshes the section when the
 * magazine is visible or finishes the activity. On error it shows a try-again message, but only
 * while the activity is alive.
 */
package flipboard.gui.section

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.dialog.ActionDialog
import flipboard.model.Commentary
import flipboard.model.Magazine
import flipboard.service.Flap
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section

class MagazineJoinDialogListener(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val message: String,
        private val commentary: Commentary,
        private val magazine: Magazine
): ActionDialog() {
	override fun onPositiveClick(dialog: DialogFragment) {
		section.addCommentary(message, commentary, object : Flap.FlapCallback<Map<String, Any>> {
			override fun onSuccess(result: Map<String, Any>) {
				FlipboardManager.instance.user.refresh()
				// A hidden magazine is not refreshed; the live activity is finished inside
				// whenReady instead.
				if (magazine.isMagazineVisible) {
					FeedUpdater.refreshSection(section, false)
				} else {
					if (activity.isAlive) {
						FlipboardManager.instance.whenReady {
							activity.finish()
						}
					}
				}
			}

			override fun onError(message: String?) {
				if (activity.isAlive) {
					activity.toaster.showMessage(activity.getString(R.string.please_try_again_later))
				}
			}

		})
	}
}
