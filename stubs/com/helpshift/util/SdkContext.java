// Stand-in for the Helpshift SDK's application context holder (not served).
package com.helpshift.util;

import android.content.Context;

public final class SdkContext {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void init(Context context) {
        appContext = context;
    }
}
