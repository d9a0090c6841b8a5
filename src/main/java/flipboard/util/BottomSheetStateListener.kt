/*
 * Reacts to sheet layout state changes. Every state other than EXPANDED hides the keyboard. On
 * HIDDEN, the listener also passes itself to the layout's b and puts the stored drawable back as
 * the view's background.
 */
package flipboard.util

import android.graphics.drawable.Drawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.ActivityUtils

class BottomSheetStateListener internal constructor(
        private val activity: FlipboardActivity,
        private val view: View,
        private val drawable: Drawable
) : BottomSheetLayout.c {

    override fun a(state: BottomSheetLayout.State) {
        if (state != BottomSheetLayout.State.EXPANDED) {
            ActivityUtils.hideKeyboard(activity)
        }
        if (state == BottomSheetLayout.State.HIDDEN) {
            activity.bottomSheetLayout.b(this)
            view.setBackground(drawable)
        }
    }
}
