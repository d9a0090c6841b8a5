/*
 * A DialogFragment set up through chained setters, each returning the builder, whose stored ids
 * and texts become an AlertDialog when the fragment manager creates the dialog. The listener hears
 * button taps, cancels and dismissals, each time with this fragment.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import flipboard.activities.FlipboardActivity

/**
 * An alert dialog with a title, a message and up to two buttons, whose listener hears the user.
 */
open class DialogBuilder : DialogFragment() {
    @JvmField
    var title: CharSequence? = null
    private var titleId = 0
    @JvmField
    var message: CharSequence? = null
    private var messageId = 0
    private var positiveId = 0
    private var negativeId = 0
    @JvmField
    var listener: DialogListener? = null

    fun setTitle(resId: Int) = apply { titleId = resId }

    fun setTitle(text: String?) = apply { title = text }

    fun setMessage(resId: Int) = apply { messageId = resId }

    fun setMessage(text: String?) = apply { message = text }

    fun setPositiveButton(resId: Int) = apply { positiveId = resId }

    fun setNegativeButton(resId: Int) = apply { negativeId = resId }

    fun setListener(listener: DialogListener?) = apply { this.listener = listener }

    fun show(activity: FlipboardActivity, tag: String) = show(activity.supportFragmentManager, tag)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext())
        // A nonzero resource id wins over text set through setTitle(String); with neither set, the
        // title is null. The message follows the same rule.
        if (titleId != 0) builder.setTitle(titleId) else builder.setTitle(title)
        if (messageId != 0) builder.setMessage(messageId) else builder.setMessage(message)
        // A button appears only when given a nonzero string id; with no listener, a tap just
        // closes the dialog.
        if (positiveId != 0) builder.setPositiveButton(positiveId) { _, _ -> listener?.onPositiveClick(this) }
        if (negativeId != 0) builder.setNegativeButton(negativeId) { _, _ -> listener?.onNegativeClick(this) }
        return builder.create()
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The listener is told only after the fragment's own cancel handling has run.
        listener?.onCancel(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Dismissal reaches the listener the same way, after the fragment's own handling.
        listener?.onDismiss(this)
    }
}
