/*
 * Shows a snackbar on the activity's bottom sheet layout with the marked-inappropriate hidden-item
 * text, passing 0 as the last argument.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import rx.functions.Action0

class MarkInappropriateAction(private val activity: FlipboardActivity) : Action0 {

    override fun call() {
        AccountErrorHelper.showSnackbar(activity.bottomSheetLayout, activity, R.string.hidden_item_text_marked_inappropriate, 0)
    }
}
