// Stand-in for the Helpshift SDK's MenuItemUtils (not served): a menu item's action view and its
// expanded state.
package com.helpshift.views;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemUtils {
    public static boolean isExpanded(MenuItem item) {
        return item != null && item.isActionViewExpanded();
    }

    public static View getSearchView(MenuItem item) {
        return item.getActionView();
    }

    public static void setExpandListener(MenuItem item, MenuItem.OnActionExpandListener listener) {
        item.setOnActionExpandListener(listener);
    }

    public static void expand(MenuItem item) {
        item.expandActionView();
    }
}
