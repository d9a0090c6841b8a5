package com.crashlytics.android;

/**
 * Stand-in for the Crashlytics crash reporter, which is not served: it writes to the Android log.
 * {@code a(String)} is the obfuscated name of Crashlytics.log that the app calls.
 */
public final class Crashlytics {

    public static void a(String message) {
        android.util.Log.d("Crashlytics", message);
    }

    public static void setString(String key, String value) {
        android.util.Log.d("Crashlytics", key + "=" + value);
    }

    public static void logException(Throwable throwable) {
        android.util.Log.w("Crashlytics", throwable);
    }
}
