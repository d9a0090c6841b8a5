// Stand-in for the Helpshift SDK's SnackbarFactory (not served): a design-library Snackbar.
package com.helpshift.views;

import android.support.design.widget.Snackbar;
import android.view.View;

public final class SnackbarFactory {
    public static Snackbar make(View view, int textId, int duration) {
        return Snackbar.make(view, textId, duration);
    }
}
