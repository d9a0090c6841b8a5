package flipboard.gui.dialog

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity

/**
 * A dialog fragment that an activity shows under a tag.
 */
open class BaseDialogFragment : DialogFragment() {
    fun show(activity: FlipboardActivity, tag: String) = show(activity.supportFragmentManager, tag)
}
