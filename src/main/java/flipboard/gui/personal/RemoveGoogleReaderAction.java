package flipboard.gui.personal;

import android.support.v4.app.h;

import flipboard.gui.dialog.ActionDialog;
import flipboard.service.FlipboardManager;

final class RemoveGoogleReaderAction extends ActionDialog {
    final ServiceMenuFragment fragment;

    RemoveGoogleReaderAction(ServiceMenuFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * The account is removed before the fragment's activity is finished.
     */
    @Override
    public final void onActionClick(h thisDialog) {
        thisDialog.b();
        FlipboardManager.getInstance().removeAccount(fragment.serviceId);
        fragment.getActivity().finish();
    }
}
