/*
 * Receives a loaded page of sections for the service menu and fills the drawer view with it. A
 * null or empty item list, or a failed load, shows the no-items message. Otherwise the items go to
 * a MenuSectionsRunnable posted to the main thread. The user's flipboard account leads the items
 * when the service id is "flipboard", and no account leads them for any other service.
 */
package flipboard.gui.personal;

import flipboard.base.R;
import flipboard.gui.ContentDrawerView;
import flipboard.model.ConfigService;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.SectionListResult;
import flipboard.service.Account;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;

import java.util.List;

final class MenuSectionsCallback implements Flap.ResponseCallback {
    final ServiceMenuFragment fragment;
    final ContentDrawerView view;
    final ConfigService service;

    MenuSectionsCallback(ServiceMenuFragment fragment, ContentDrawerView contentDrawerView, ConfigService service) {
        this.fragment = fragment;
        view = contentDrawerView;
        this.service = service;
    }

    @Override
    public final void onSuccess(Object o) {
        // The cast expects Flap to deliver a SectionListResult; any other type throws
        // ClassCastException.
        SectionListResult result = (SectionListResult)o;
        List<ContentDrawerListItem> items = result.getItems();
        if (items == null || items.isEmpty()) {
            view.setEmptyMessage(R.string.no_items);
        } else if (service.id.equals("flipboard")) {
            Account account = FlipboardManager.getInstance().getUser().getAccount("flipboard");
            addSections(items, result.pageKey, account);
        } else {
            addSections(items, result.pageKey, null);
        }
    }

    @Override
    public final void onFailure(String message) {
        view.setEmptyMessage(R.string.no_items);
    }

    private void addSections(List<ContentDrawerListItem> items, String pageKey, Account account) {
        // The list, page key and account are captured in the runnable, so this callback keeps no
        // state between loads.
        FlipboardManager.getInstance().postOnMainThread(new MenuSectionsRunnable(this, account, pageKey, items));
    }
}
