package flipboard.toolbox

import android.app.Activity
import android.content.Context
import android.util.Patterns
import android.view.inputmethod.InputMethodManager

/**
 * Helpers around text and the keyboard.
 */
object AndroidUtil {
    /**
     * The web addresses in text, in the order they appear.
     */
    @JvmStatic
    fun getUrlsFromText(text: String): List<String> {
        val urls = ArrayList<String>()
        val matcher = Patterns.WEB_URL.matcher(text)
        while (matcher.find()) {
            urls.add(matcher.group())
        }
        return urls
    }

    /**
     * Hides the soft keyboard of the activity's focused view.
     */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val view = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}
