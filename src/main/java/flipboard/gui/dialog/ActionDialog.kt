package flipboard.gui.dialog

import android.support.v4.app.DialogFragment

/**
 * A dialog listener that does nothing until told to; subclasses override what they handle.
 */
open class ActionDialog : DialogListener {
    override fun onPositiveClick(dialog: DialogFragment) {}
    override fun onNegativeClick(dialog: DialogFragment) {}
    override fun onCancel(dialog: DialogFragment) {}
    override fun onDismiss(dialog: DialogFragment) {}
}
