package flipboard.gui

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View
import flipboard.app.R

/**
 * A sheet from the bottom of the screen that may be made impossible to dismiss.
 */
class TermsDialog(context: Context) : BottomSheetDialog(context) {
    private var expandedOnShow = false

    /** The behaviour of the sheet around the content; there once the content is set. */
    val bottomSheetBehavior: BottomSheetBehavior<View>
        get() = BottomSheetBehavior.from(findViewById<View>(R.id.design_bottom_sheet)!!)

    fun setDismissible(dismissible: Boolean) {
        setCancelable(dismissible)
    }

    /** Whether the sheet opens at its full height rather than at its peek height. */
    fun setExpandedOnShow(expanded: Boolean) {
        expandedOnShow = expanded
    }

    override fun onStart() {
        super.onStart()
        if (expandedOnShow) bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
