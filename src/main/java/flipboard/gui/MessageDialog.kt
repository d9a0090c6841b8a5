package flipboard.gui

import android.content.Context
import android.support.v7.app.AlertDialog

/**
 * A message with a title and buttons that run an action.
 */
class MessageDialog private constructor(private val builder: AlertDialog.Builder) {
    fun setPositiveButton(resId: Int, action: () -> Unit) = apply { builder.setPositiveButton(resId) { _, _ -> action() } }

    fun setNegativeButton(resId: Int, action: () -> Unit) = apply { builder.setNegativeButton(resId) { _, _ -> action() } }

    fun show(): AlertDialog = builder.show()

    companion object {
        @JvmStatic
        fun create(context: Context, title: CharSequence?, message: CharSequence?) =
                MessageDialog(AlertDialog.Builder(context).setTitle(title).setMessage(message))
    }
}
