/*
 * Shows and dismisses the sign-in dialogs of a FlipboardActivity as fragments kept under tags, so
 * checks and dismissals find them through the activity's fragment manager. The progress dialog is
 * shown by a Runnable, so it can be posted to run later.
 */
package flipboard.service

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.dialog.ProgressDialog

/**
 * The dialogs of a sign-in, by tag: its progress ("authenticating") and its errors.
 */
object LoginDialogHelper {
    private const val ERROR = "login_error"
    /**
     * The tags dismissAllDialogs closes; a dialog shown under any other tag stays up.
     */
    private val tags = listOf("authenticating", "loading", ERROR)

    /**
     * Shows an error; with finishOnDismiss, closing it closes activity.
     */
    @JvmStatic
    fun showAlert(activity: FlipboardActivity, title: String?, message: String?, finishOnDismiss: Boolean) {
        // Shown under ERROR, so dismissDialog with that tag and dismissAllDialogs both close it.
        DialogBuilder().setTitle(title).setMessage(message).setPositiveButton(R.string.ok_button).setListener(object : ActionDialog() {
            override fun onDismiss(dialog: DialogFragment) {
                if (finishOnDismiss) activity.finish()
            }
        }).show(activity, ERROR)
    }

    @JvmStatic
    fun isDialogShowing(activity: FlipboardActivity, tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) != null

    /**
     * An absent tag, or a fragment that is not a DialogFragment, leaves nothing to do;
     * dismissAllowingStateLoss also works after the activity saved its state.
     */
    @JvmStatic
    fun dismissDialog(activity: FlipboardActivity, tag: String) {
        (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismissAllowingStateLoss()
    }

    @JvmStatic
    fun dismissAllDialogs(activity: FlipboardActivity) = tags.forEach { dismissDialog(activity, it) }

    /** Shows that the user's sign-in is on its way to the server. */
    class ShowAuthenticatingDialog(private val activity: FlipboardActivity) : Runnable {
        override fun run() {
            // Skipping when one is already up keeps a repeated run from stacking a second progress
            // dialog.
            if (activity.canShowDialog() && !isDialogShowing(activity, "authenticating")) {
                // showNow adds the fragment at once, so an isDialogShowing check right after finds
                // it.
                ProgressFragment().showNow(activity.supportFragmentManager, "authenticating")
            }
        }
    }

    class ProgressFragment : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = ProgressDialog(requireContext(), R.string.authenticating_progress)
    }
}
