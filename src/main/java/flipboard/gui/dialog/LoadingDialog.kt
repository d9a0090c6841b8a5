/*
 * Shows an AlertDialog holding a spinner and a message, which back presses and outside taps cannot
 * close, so the caller must dismiss the fragment when the work ends.
 */
package flipboard.gui.dialog

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.toolbox.ActivityUtils

/**
 * A spinner with a message, which the user can't close: it stays up until dismissed.
 */
class LoadingDialog : DialogFragment() {
    private var messageId = 0

    fun setMessage(resId: Int) = apply { messageId = resId }

    fun show(activity: FlipboardActivity, tag: String) = show(activity.supportFragmentManager, tag)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        // 24dp in pixels pads the content on every side and separates the text from the spinner.
        val padding = ActivityUtils.dpToPx(24f, context)
        val content = LinearLayout(context)
        content.gravity = Gravity.CENTER_VERTICAL
        content.setPadding(padding, padding, padding, padding)
        content.addView(ProgressBar(context))
        content.addView(TextView(context).apply {
            // With no message id set, the text beside the spinner stays empty.
            if (messageId != 0) setText(messageId)
            setPadding(padding, 0, 0, 0)
        })
        // Not cancelable, so only an explicit dismiss closes it.
        isCancelable = false
        return AlertDialog.Builder(context).setView(content).create()
    }
}
