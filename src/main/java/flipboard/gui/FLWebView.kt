package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import flipboard.model.ValidClickableItem

/**
 * The app's web view: JavaScript on, and a listener hears when a scroll runs into the page's top
 * or bottom.
 */
open class FLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    interface ScrollListener {
        /** Told of each scroll to scrollY, and whether it ran into an edge. */
        fun onScrollEdge(scrollY: Int, atEdge: Boolean)
    }

    var scrollListener: ScrollListener? = null

    /** The item the page shows. */
    var clickableItem: ValidClickableItem<*>? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        scrollListener?.onScrollEdge(scrollY, clampedY)
    }

    companion object {
        /** The schemes pages load or the app handles itself: the web's, mail, and the app's own. */
        @JvmField
        val internalSchemes: Collection<String> = setOf("http", "https", "mailto", "flipmag", "flipboard")

        /** The schemes other apps handle. */
        @JvmField
        val externalSchemes: Collection<String> = setOf("market", "tel", "sms", "geo")
    }
}
