package flipboard.gui.dialog

import android.content.Context

/**
 * A spinner with a message, for work the user waits on.
 */
class ProgressDialog(context: Context, messageId: Int) : android.app.ProgressDialog(context) {
    init {
        setMessage(context.getString(messageId))
        isIndeterminate = true
    }
}
