package flipboard.gui

import android.content.Context
import android.support.design.widget.BottomSheetDialog

/**
 * A sheet from the bottom of the screen that may be made impossible to dismiss.
 */
class TermsDialog(context: Context) : BottomSheetDialog(context) {
    fun setDismissible(dismissible: Boolean) {
        setCancelable(dismissible)
    }
}
