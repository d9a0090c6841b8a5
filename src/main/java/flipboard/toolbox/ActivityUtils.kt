package flipboard.toolbox

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.webkit.WebSettings

/**
 * Helpers around the screen and the main thread.
 */
object ActivityUtils {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    /**
     * Marks the start of a traced section of work.
     */
    @JvmStatic
    fun beginSection(name: String) {
        android.os.Trace.beginSection(name)
    }

    /**
     * The web view's user agent, and the system's.
     */
    @JvmStatic
    fun getUserAgentPair(context: Context): Pair<String?, String?> =
            Pair(WebSettings.getDefaultUserAgent(context), System.getProperty("http.agent"))

    @JvmStatic
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }
}
