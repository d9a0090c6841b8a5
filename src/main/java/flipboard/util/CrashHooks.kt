package flipboard.util

import com.crashlytics.android.Crashlytics
import flipboard.model.CrashInfo

/**
 * Runs when the app crashes, before the platform's handler: the crash report names the user.
 */
object CrashHooks {
    fun onCrash() {
        Crashlytics.setString("userid", CrashInfo.getUserIdForCrash())
    }
}
