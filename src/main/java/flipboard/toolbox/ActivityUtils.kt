package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.graphics.Rect
import android.os.StatFs
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.File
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
    fun screenWidth() = displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight() = displayMetrics.heightPixels

    /**
     * The nearest ancestor of view of the given type.
     */
    @JvmStatic
    fun <T> findParent(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null && !type.isInstance(parent)) parent = parent.parent
        return parent?.let { type.cast(it) }
    }

    /**
     * Whether any part of view is on the screen.
     */
    @JvmStatic
    fun isVisible(view: View) = view.isShown && view.getGlobalVisibleRect(Rect())

    @JvmStatic
    fun freeSpace(directory: File) = StatFs(directory.path).availableBytes

    @JvmStatic
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    /** Whether some app can handle intent. */
    @JvmStatic
    fun canResolve(context: Context, intent: Intent) = intent.resolveActivity(context.packageManager) != null
}
