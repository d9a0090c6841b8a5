// Stand-in for the Helpshift SDK's logger (not served): writes to the Android log.
package com.helpshift.util;

import android.util.Log;

public final class HSLogger {
    public static void d(String tag, String message, Throwable error, Object extras) {
        Log.d(tag, message, error);
    }
}
