/*
 * Answers a dismiss callback by calling a on the owning activity's bottom sheet layout.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.sheet.DismissListener

class BottomSheetDismissAction internal constructor(private val activity: FlipboardActivity):
        DismissListener {
    override fun onDismiss() = activity.bottomSheetLayout.a()
}
