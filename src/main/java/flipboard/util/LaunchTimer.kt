package flipboard.util

import android.os.Build
import android.os.Process
import android.os.SystemClock

/**
 * Times the start: from the process's start to the first item shown, logged once.
 */
object LaunchTimer {
    private var stopped = false

    @JvmStatic
    fun stop() {
        if (stopped || Build.VERSION.SDK_INT < 24) return
        stopped = true
        Log.mainLog.info("first item shown %d ms after the start", SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
    }
}
