// Stand-in for the Helpshift SDK's ContextUtils (not served): keeps the context a fragment was
// attached with until it is released.
package com.helpshift.util;

import android.content.Context;

public final class ContextUtils {
    private static Context current;

    public static Context wrap(Context context) {
        current = context;
        return context;
    }

    public static void release() {
        current = null;
    }
}
