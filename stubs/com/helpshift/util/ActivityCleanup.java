// Stand-in for the Helpshift SDK's view helpers (not served): dp to pixels and tinting an icon.
package com.helpshift.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class ActivityCleanup {
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static void tintIcon(Context context, Drawable icon) {
        if (icon != null) {
            icon.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }
}
