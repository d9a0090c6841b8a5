/*
 * Static access to the FlipboardManager singleton's SharedPreferences; get() is the same as
 * getPreferences().
 */
package flipboard.service

import android.content.SharedPreferences

/**
 * The app's settings.
 */
object AppPreferences {
    @JvmStatic
    fun getPreferences(): SharedPreferences = FlipboardManager.instance.sharedPreferences

    @JvmStatic
    fun get() = getPreferences()
}
