package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Paint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.graphics.Color
import android.graphics.Rect
import android.os.StatFs
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.io.File
import android.webkit.WebSettings
import android.webkit.WebView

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

    /** How much of a bottom sheet shows before it is expanded: two thirds of the screen. */
    @JvmStatic
    fun getPeekSheetTranslation() = screenHeight() * 2 / 3f

    /**
     * The pixels of dp on context's screen, rounded.
     */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = Math.round(dp * context.resources.displayMetrics.density)

    /** The dp of px on context's screen, rounded. */
    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = Math.round(px / context.resources.displayMetrics.density)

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
     * The activity behind context, unwrapping context wrappers; null when there is none.
     */
    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var current = context
        while (current is ContextWrapper && current !is Activity) current = current.baseContext
        return current as? Activity
    }

    /**
     * Whether any part of view is on the screen.
     */
    @JvmStatic
    fun isVisible(view: View) = view.isShown && view.getGlobalVisibleRect(Rect())

    @JvmStatic
    fun dpToPixels(dp: Float, context: Context) = Math.round(dp * context.resources.displayMetrics.density)

    @JvmStatic
    fun dpToPixels(dp: Float) = Math.round(dp * displayMetrics.density)

    /**
     * dp in pixels, at most limit.
     */
    @JvmStatic
    fun limitedPixels(dp: Float, limit: Int) = Math.min(dpToPixels(dp), limit)

    /**
     * The scale that fits a width by height in dp on the screen, never above 1.
     */
    @JvmStatic
    fun aspectScale(width: Int, height: Int): Float {
        val density = displayMetrics.density
        return minOf(1f, screenWidth() / density / width, screenHeight() / density / height)
    }

    @JvmStatic
    fun scaleToPixels(dp: Float) = dpToPixels(dp)

    @JvmStatic
    fun scaleToLimitedPixels(dp: Float, limit: Int) = limitedPixels(dp, limit)

    /**
     * top laid over bottom, after top's alpha: an opaque top hides bottom, a clear one shows it.
     */
    @JvmStatic
    fun blendColors(top: Int, bottom: Int): Int {
        val alpha = Color.alpha(top) / 255f
        fun mix(over: Int, under: Int) = Math.round(over * alpha + under * (1 - alpha))
        return Color.rgb(mix(Color.red(top), Color.red(bottom)), mix(Color.green(top), Color.green(bottom)), mix(Color.blue(top), Color.blue(bottom)))
    }

    @JvmStatic
    fun freeSpace(directory: File) = StatFs(directory.path).availableBytes

    @JvmStatic
    fun isMainThread() = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    /**
     * Sets up the paint of the app's text views: smooth edges and glyphs placed between pixels.
     */
    @JvmStatic
    fun configurePaint(paint: Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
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

    /** Shows to in from's place: from fades out and to fades in, over a quarter second when animate is set, else at once. */
    @JvmStatic
    fun animateView(from: View, to: View?, animate: Boolean) {
        to ?: return
        to.visibility = View.VISIBLE
        from.animate().alpha(0f).setDuration(if (animate) 250L else 0L).withEndAction { from.visibility = View.GONE }
        to.alpha = 0f
        to.animate().alpha(1f).setDuration(if (animate) 250L else 0L)
    }

    /** Opens uri in the app that handles it. */
    @JvmStatic
    fun openUri(context: Context, uri: Uri) = context.startActivity(Intent(Intent.ACTION_VIEW, uri))

    /** Runs script in webView's page. */
    @JvmStatic
    fun runJavascript(webView: WebView, script: String) = webView.evaluateJavascript(script, null)

    /**
     * An intent that opens url in an app made for it rather than a browser, offered under title when
     * several can; null when only browsers, this app or the apps of blacklist can.
     */
    @JvmStatic
    fun findAppIntent(context: Context, url: String, title: String, blacklist: List<String>?): Intent? {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val browsers = context.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0).map { it.activityInfo.packageName }
        val apps = context.packageManager.queryIntentActivities(view, 0).map { it.activityInfo.packageName }.distinct()
                .filter { it !in browsers && it != context.packageName && blacklist?.contains(it) != true }
        return when (apps.size) {
            0 -> null
            1 -> view.setPackage(apps[0])
            else -> Intent.createChooser(view, title)
        }
    }
}
