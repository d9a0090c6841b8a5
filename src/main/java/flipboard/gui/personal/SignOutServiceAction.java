/*
 * Positive action of the sign-out dialog for services other than flipboard and Google Reader: it
 * dismisses the dialog, removes only that service's account by the fragment's serviceId, then
 * finishes the host activity.
 */
package flipboard.gui.personal;

import android.support.v4.app.DialogFragment;

import flipboard.gui.dialog.ActionDialog;
import flipboard.service.FlipboardManager;

final class SignOutServiceAction extends ActionDialog {
    final ServiceMenuFragment fragment;

    SignOutServiceAction(ServiceMenuFragment fragment) {
        this.fragment = fragment;
    }


    @Override
    public final void onPositiveClick(DialogFragment thisDialog) {
        thisDialog.dismiss();
        FlipboardManager.getInstance().removeAccount(fragment.serviceId);
        fragment.getActivity().finish();
    }
}
