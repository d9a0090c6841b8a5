package flipboard.toolbox

import android.os.Build
import android.text.Html
import android.text.Spanned

object HtmlUtil {
    /**
     * The text of an HTML fragment, with its styles as spans.
     */
    @JvmStatic
    fun fromHtml(html: String): Spanned =
            if (Build.VERSION.SDK_INT >= 24) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) else @Suppress("DEPRECATION") Html.fromHtml(html)
}
