/*
 * Flips the privacy switch back when the confirmation dialog is cancelled. The flipped value
 * equals the stored setting, so no second dialog opens.
 */
package flipboard.activities

import android.content.DialogInterface

internal class PrivacyCancelListener(
        private val activity: UpdateAccountActivity,
        private val titleId: Int,
        private val messageId: Int,
        private val buttonTextId: Int,
        private val checked: Boolean
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) = UpdateAccountActivity.getPrivateSwitch(activity).toggle()
}
