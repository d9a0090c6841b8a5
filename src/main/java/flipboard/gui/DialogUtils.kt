package flipboard.gui

import flipboard.activities.FlipboardActivity
import flipboard.app.R

/**
 * The app's plain message dialogs.
 */
object DialogUtils {
    /**
     * Tells the user message, with an OK button.
     */
    @JvmStatic
    fun showMessage(activity: FlipboardActivity, message: String) {
        MessageDialog.MessageDialogFactory.create(activity, null, message)
                .setPositiveButton(R.string.ok_button)
                .show()
    }
}
