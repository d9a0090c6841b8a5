package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * A web view that shows pages at their own size: no zoom, and no scaling to fit.
 */
class FLWebViewNoScale @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    init {
        settings.javaScriptEnabled = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.loadWithOverviewMode = false
        settings.useWideViewPort = false
    }
}
