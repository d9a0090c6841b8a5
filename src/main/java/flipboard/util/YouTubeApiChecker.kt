package flipboard.util

import android.content.pm.PackageManager
import flipboard.service.FlipboardManager

/**
 * Which YouTube player the device offers: 1 the YouTube app, 0 none (play on the web).
 */
object YouTubeApiChecker {
    @JvmStatic
    fun check(): Int = try {
        FlipboardManager.instance.appContext.packageManager.getPackageInfo("com.google.android.youtube", 0)
        1
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }
}
