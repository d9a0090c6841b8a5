package flipboard.util

import android.os.Looper

object ThreadUtil {
    /**
     * Fails when called off the main thread; where names the caller.
     */
    @JvmStatic
    fun assertOnMainThread(where: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("$where must run on the main thread")
        }
    }
}
