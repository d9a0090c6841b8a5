/*
 * Appends one loaded page to the callback's drawer on the main thread: the account row first when
 * an account was given, then the page key stored on the view, then each section in list order.
 */
package flipboard.gui.personal;

import flipboard.model.ContentDrawerListItem;
import flipboard.service.Account;

import java.util.List;

final class MenuSectionsRunnable implements Runnable {
    final Account account;
    final MenuSectionsCallback callback;
    final String pageKey;
    final List<ContentDrawerListItem> items;

    MenuSectionsRunnable(MenuSectionsCallback callback, Account account, String pageKey, List<ContentDrawerListItem> items) {
        this.callback = callback;
        this.account = account;
        this.pageKey = pageKey;
        this.items = items;
    }


    @Override
    public final void run() {
        // A null account, which is what every service but flipboard passes, adds no row.
        if (account != null) {
            callback.view.drawerAdapter.addItem(account);
        }
        callback.view.setPageKey(pageKey);
        for (ContentDrawerListItem section : items) {
            callback.view.drawerAdapter.addItem(section);
        }
    }
}
