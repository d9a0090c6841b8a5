package flipboard.gui.item

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import flipboard.util.ArticleWebViewClient
import flipboard.util.WebPageHelper

/**
 * A web page under a toolbar in the item screen: the item's page (its AMP page when it has one), or
 * a URL. Links go through ArticleWebViewClient; once the user goes on to another page, the toolbar
 * offers that page's actions instead of the item's.
 */
class WebDetailView private constructor(context: Context, callbacks: WebPageHelper.PageCallbacks, item: FeedItem?) : FrameLayout(context) {
    val webView: FLWebView

    init {
        View.inflate(context, R.layout.detail_item_web, this)
        webView = findViewById(R.id.web_preview)
        webView.webViewClient = ArticleWebViewClient(context, item).apply {
            listener = object : ArticleWebViewClient.PageCallbacks {
                override fun onAccept() = callbacks.onShowUrlActions()

                override fun onDecline() = callbacks.onShowItemActions()
            }
        }
    }

    /** A page of URLs; with showActions the toolbar offers the page's actions. */
    constructor(context: Context, showActions: Boolean, callbacks: WebPageHelper.PageCallbacks) : this(context, callbacks, null) {
        if (showActions) post { callbacks.onShowUrlActions() }
    }

    /** The item's page, with the item's actions. */
    constructor(context: Context, item: FeedItem, callbacks: WebPageHelper.PageCallbacks) : this(context, callbacks, item) {
        loadUrl(item.sourceAMPURL ?: item.sourceURL)
        post { callbacks.onShowItemActions() }
    }

    fun loadUrl(url: String?) = webView.loadUrl(url)

    /** Goes back a page, if the page has one to go back to. */
    fun goBack(): Boolean = webView.canGoBack().also { if (it) webView.goBack() }
}
