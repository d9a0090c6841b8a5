package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import rx.b.a_2

/**
 * Shows the marked-inappropriate message on the activity's content view.
 */
class MarkInappropriateAction(private val activity: FlipboardActivity) : a_2 {

    override fun a() {
        AccountErrorHelper.showError(activity.getContentView(), activity, R.string.hidden_item_text_marked_inappropriate)
    }
}
