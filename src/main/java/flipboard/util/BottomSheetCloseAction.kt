/*
 * Answers a close callback by calling c on the owning activity's bottom sheet layout.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.gui.sheet.CloseListener

class BottomSheetCloseAction internal constructor(private val activity: FlipboardActivity) : CloseListener {
    override fun onClose() = activity.bottomSheetLayout.c()
}
