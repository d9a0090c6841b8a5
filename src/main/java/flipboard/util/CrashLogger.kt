package flipboard.util

import com.crashlytics.android.Crashlytics

/**
 * Used by app code to send non-fatal exceptions to Crashlytics.
 * */
fun logNonFatal(throwable: Throwable, extraLog: String?) {
    // Set before logging, so this report carries the extraInfo key. A null extraLog is passed
    // through.
    Crashlytics.setString("extraInfo", extraLog)
    Crashlytics.logException(throwable)
}

object CrashLogger {
    @JvmStatic
    fun logNonFatal(throwable: Throwable, extraLog: String?) = flipboard.util.logNonFatal(throwable, extraLog)
}
