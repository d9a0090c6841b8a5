package flipboard.gui.personal;

import android.support.v4.app.h;

import flipboard.gui.dialog.ActionDialog;
import flipboard.service.FlipboardManager;

final class SignOutServiceAction extends ActionDialog {
    final ServiceMenuFragment fragment;

    SignOutServiceAction(ServiceMenuFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * The account for the fragment's serviceId is removed, then the fragment's activity is
     * finished.
     */
    @Override
    public final void onActionClick(h thisDialog) {
        thisDialog.b();
        FlipboardManager.getInstance().removeAccount(fragment.serviceId);
        fragment.getActivity().finish();
    }
}
