/*
 * Backing out of the update progress dialog only has the activity dismiss it.
 */
package flipboard.activities

import android.content.DialogInterface

internal class ProgressCancelListener(private val activity: UpdateAccountActivity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) = activity.dismissDialog(dialog)
}
