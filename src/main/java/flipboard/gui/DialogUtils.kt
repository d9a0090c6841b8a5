package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.app.R

/**
 * The app's plain message dialogs.
 */
object DialogUtils {
    /**
     * Tells the user that something did not work, with message, and an OK button.
     */
    @JvmStatic
    fun showErrorDialog(activity: FlipboardActivity, message: String) {
        MessageDialog.MessageDialogFactory.create(activity, activity.getString(R.string.error_dialog_title), message)
                .setPositiveButton(R.string.ok_button)
                .show()
    }
}
