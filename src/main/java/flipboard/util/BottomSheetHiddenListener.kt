/*
 * Undoes the sheet's effect on the screen when a is called. Unless view already is the activity's
 * content view, ActivityUtils.animateView runs between the two. Each listed view drops its layer
 * type and returns to full opacity, the sheet turns transparent, and then this listener passes
 * itself to b.
 */
package flipboard.util

import android.graphics.Color
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.b
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.ActivityUtils

class BottomSheetHiddenListener internal constructor(
        private val activity: FlipboardActivity,
        private val view: View,
        private val list: List<View>
) : b {

    override fun a(bottomSheet: BottomSheetLayout) {
        if (activity.getContentView() !== view) {
            ActivityUtils.animateView(view, activity.getContentView(), true)
        }
        for (v in list) {
            v.setLayerType(View.LAYER_TYPE_NONE, null)
            v.alpha = 1f
        }
        bottomSheet.setBackgroundColor(Color.TRANSPARENT)
        bottomSheet.b(this)
    }
}
