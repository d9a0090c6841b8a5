/*
 * Ignores the received value and shows an error dialog with the generic social error message on
 * the given activity.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.DialogUtils
import rx.functions.Action1

class SocialErrorAction<T> internal constructor(private val activity: FlipboardActivity) : Action1<T> {

    override fun call(t: T) = DialogUtils.showError(activity, activity.resources.getString(R.string.generic_social_error_message_generic))
}
