/*
 * Positive action of the flipboard sign-out dialog: it dismisses the dialog, finishes the activity
 * captured when the dialog was built, then calls signOut with the fragment's current activity
 * rather than that captured one.
 */
package flipboard.gui.personal;

import android.support.v4.app.DialogFragment;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.dialog.ActionDialog;
import flipboard.service.FlipboardManager;

final class SignOutFlipboardAction extends ActionDialog {
    final ServiceMenuFragment fragment;
    final FlipboardActivity activity;

    SignOutFlipboardAction(ServiceMenuFragment fragment, FlipboardActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public final void onPositiveClick(DialogFragment thisDialog) {
        thisDialog.dismiss();
        activity.finish();
        FlipboardManager.getInstance().signOut(fragment.getActivity());
    }
}
