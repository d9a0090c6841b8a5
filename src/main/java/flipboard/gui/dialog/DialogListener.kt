package flipboard.gui.dialog

import android.support.v4.app.DialogFragment

/**
 * Told what the user did with a dialog.
 */
interface DialogListener {
    fun onPositiveClick(dialog: DialogFragment)
    fun onNegativeClick(dialog: DialogFragment)
    fun onCancel(dialog: DialogFragment)
    fun onDismiss(dialog: DialogFragment)
}
