/*
 * Shows one RSS feed item as a web page by filling a downloaded HTML template with the item's
 * fields. The constructor inflates the layout, wires the web view's URL and video callbacks, shows
 * a loading indicator and starts the template loader with this view as its listener. When the
 * template arrives, onLoaded renders it through renderTemplate on a computation thread and loads
 * the HTML into the web view on the main thread. If loading fails or the service is in
 * maintenance, the item's source URL is opened externally instead and the activity finishes. The
 * listener is removed on completion, failure, maintenance or detach.
 */
package flipboard.gui.item

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.support.v4.app.DialogFragment
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import flipboard.activities.DetailActivity
import flipboard.activities.section
import flipboard.core.R
import flipboard.template.TemplateTokenizer
import flipboard.template.TokenMap
import flipboard.gui.BaseWebChromeClient
import flipboard.gui.FLBusyView
import flipboard.gui.FLWebView
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.bindView
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.FLVideoDialogFragment
import flipboard.model.FeedItem
import flipboard.model.ValidClickableItem
import flipboard.model.toValidItem
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.TemplateLoader
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.IOUtils
import flipboard.toolbox.events.ResultSubscriber
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnComputation
import flipboard.util.AccountErrorHelper
import flipboard.util.ArticleIntents
import flipboard.util.ArticleWebViewClient
import flipboard.util.formatDateTime
import rx.Observable
import java.net.URLDecoder
import java.util.Locale

class RssDetailView(val detailActivity: DetailActivity, private val item: FeedItem) : FrameLayout(detailActivity), TemplateLoader.TemplateListener {

    val web: FLWebView by bindView(R.id.web_preview)
    private var loadingSpinner: FLBusyView? = null
    private var loadingText: View? = null

    var mgr = FlipboardManager.instance
    /**
     * Read once at construction to choose the layout and the form factor passed to the page; the
     * loading-indicator methods read isTablet again on each call.
     */
    var tablet = FlipboardManager.instance.isTablet

    /**
     * Set once the first "<head>" token has been replaced by the font block and never reset here,
     * so the block is emitted at most once per view.
     */
    private var headInserted: Boolean = false
    private var templateLoader: TemplateLoader? = null

    init {
        View.inflate(context, if (tablet) R.layout.detail_item_web_tablet else R.layout.detail_item_web, this)
        if (!tablet) {
            findViewById<FLToolbar>(R.id.toolbar).setDividerEnabled(true)
        }

        DetailActivity.configureToolbar(this, item, detailActivity)

        val prefs = FlipboardManager.instance.sharedPreferences
        // The "override_rss_html" preference takes precedence over the configured template URL; if
        // neither yields a value, the !! where the template loader is created throws.
        val templateURL = prefs.getString("override_rss_html", ConfigLoader.loadCurrentConfig().feedTemplateHTMLURLString)

        web.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        web.settings.pluginState = WebSettings.PluginState.ON

        loadingSpinner = findViewById(R.id.loading_indicator_spinner)
        loadingText = findViewById(R.id.loading_indicator_with_text)
        // showLoadingIndicator asserts it runs on the main thread, so this view must be
        // constructed there.
        showLoadingIndicator()
        web.webViewClient = object : ArticleWebViewClient(detailActivity, item) {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (super.shouldOverrideUrlLoading(view, url)) {
                    return true
                }
                val newUrl = url.replace("/%23".toRegex(), "/#")
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(newUrl))

                // An app that can handle the URL gets it; otherwise it opens in-app. Returning
                // true in both cases keeps the web view from navigating itself.
                if (ActivityUtils.canResolve(context, intent)) {
                    detailActivity.startActivity(intent)
                } else {
                    ArticleIntents.openUrl(detailActivity, detailActivity.section, newUrl, "detail")
                }

                return true
            }

            // Errors are only logged and the indicator hidden; nothing is retried.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                hideLoadingIndicator()
                ArticleWebViewClient.LOG.warn("error received %s - %s - %s", errorCode, description, failingUrl)
            }

            override fun onPageFinished(view: WebView, url: String) {
                hideLoadingIndicator()
            }

            override fun handleCustomScheme(url: String, uri: Uri?, view: WebView): Boolean {
                if (super.handleCustomScheme(url, uri, view)) {
                    return true
                }

                if (url.startsWith("//showHTML")) {
                    val intent: Intent
                    val section = detailActivity.section
                    intent = ArticleIntents.newIntentForArticle(detailActivity, null, section?.let { it.meta.remoteid }, true, "detail")
                    if (url.contains("%3Cimg")) {
                        val startIndex = url.indexOf("src%3D%22") + 9
                        val endIndex = url.indexOf("%22", startIndex)
                        var imageUrl = url.substring(startIndex, endIndex)
                        imageUrl = IOUtils.urlDecode(imageUrl)
                        intent.putExtra("detail_image_url", imageUrl)
                        detailActivity.startActivity(intent)
                        detailActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    } else {
                        // The remainder is passed still encoded; it is an empty string when the
                        // prefix is absent.
                        val htmlUrl = url.substringAfter("//showHTML?url=", "")
                        intent.putExtra("flipmag_show_html", htmlUrl)
                        detailActivity.startActivity(intent)
                    }
                } else if (url.startsWith("//showImage")) {
                    // When a parsed Uri exists its decoded query parameter is used; otherwise the
                    // part after "url=" is decoded by hand as UTF-8.
                    val imageUrl: String?
                    if (uri != null) {
                        imageUrl = uri.getQueryParameter("url")
                    } else {
                        val encodedUrl = url.substringAfter("//showImage?url=", "")
                        imageUrl = URLDecoder.decode(encodedUrl, "UTF-8")
                    }

                    ArticleWebViewClient.LOG.info("FLBridge showImage %s, imageUrl %s", url, imageUrl)
                    val section = detailActivity.section
                    val intent: Intent
                    intent = ArticleIntents.newIntentForArticle(detailActivity, null, section?.let { it.meta.remoteid }, true, "detail")
                    intent.putExtra("detail_image_url", imageUrl)
                    detailActivity.startActivity(intent)
                    detailActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
                // Runs for every custom-scheme URL that reaches here, including ones matching
                // neither prefix, so the page's bridge is always told it is ready again.
                view.loadUrl("javascript:FLBridge.setReady(true);")

                return true
            }

            override fun handleAppAction(url: String, uri: Uri, view: WebView): Boolean {
                if (super.handleAppAction(url, uri, view)) {
                    return true
                }

                view.loadUrl("javascript:FLBridge.setReady(true);")
                return true
            }
        }

        web.webChromeClient = object : BaseWebChromeClient() {
            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
                // Only shows the video dialog when detailActivity.isActive() reports true, because
                // showing a fragment needs a live fragment manager.
                if (detailActivity.isActive()) {
                    videoFragment.setCustomView(view, callback)
                    videoFragment.show(detailActivity.supportFragmentManager, "video_fragment")
                }
            }

            override fun onHideCustomView() {
                closeVideoFragment()
            }
        }

        val validItem = item.toValidItem()
        // Only clickable variants of the item are given to the web view; other results of
        // toValidItem leave clickableItem unchanged.
        if (validItem is ValidClickableItem<*>) {
            web.clickableItem = validItem
        }
        // The listener is registered before load() is called, so it is already in place when the
        // loader reports back.
        templateLoader = mgr.getTemplateLoader(templateURL!!).apply { addListener(this@RssDetailView); load() }
    }

    override fun onLoaded(remote: String, data: ByteArray, cached: Boolean) {
        // Decoding and token replacement run off the main thread. WebView calls need the main
        // thread, so they come after observeOnMainThread.
        Observable.just(data)
                .subscribeOnComputation()
                .map { renderTemplate(String(it, Charsets.UTF_8)) }
                .observeOnMainThread()
                .doOnNext {
                    val formFactor = if (tablet) "'tablet'" else "'phone'"
                    // Sets two window globals before the page is loaded; the form factor is quoted
                    // so it is a JavaScript string literal.
                    web.loadUrl("javascript:window.flipboardShowImageEnabled = true;" + "window.flipboardFormFactor = " + formFactor + ";")

                    // rssBaseURL serves as the base for relative links only when it is set and
                    // differs from sourceURL; otherwise the base is null.
                    val baseUrl: String? = if (item.rssBaseURL != null && item.rssBaseURL != item.sourceURL) item.rssBaseURL else null
                    web.loadDataWithBaseURL(baseUrl, it, "text/html", "utf-8", null)
                }
                .doOnCompleted {
                    templateLoader?.removeListener(this)
                }
                .subscribe(ResultSubscriber())

    }

    /**
     * Falls back to viewing the item's source URL in another app and closes this detail screen.
     */
    override fun onError(msg: String) {
        mgr.postOnMainThread {
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
            detailActivity.finish()
        }
        templateLoader?.removeListener(this)
    }

    /**
     * Maintenance is handled exactly like a load error: open the source URL externally and finish.
     */
    override fun onMaintenance(msg: String) {
        mgr.postOnMainThread {
            detailActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL)))
            detailActivity.finish()
        }
        templateLoader?.removeListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops template callbacks and page loading once the view leaves the window, so neither
        // reaches a detached view.
        templateLoader?.removeListener(this)
        web.stopLoading()
    }

    /**
     * Dialog that plays full screen video shown by the web view
     */
    val videoFragment: FLVideoDialogFragment by lazy {
        // Built on first use by onShowCustomView or closeVideoFragment. Dismissing the dialog
        // routes through closeVideoFragment so the web view's custom view is cleared.
        FLVideoDialogFragment().apply {
            setListener(object : ActionDialog() {
                override fun onDismiss(dialog: DialogFragment) {
                    closeVideoFragment()
                }
            })
        }
    }

    /**
     * Clears the full-screen view before dismissing the dialog. Reaching videoFragment here
     * creates it if no video was ever shown.
     */
    private fun closeVideoFragment() {
        videoFragment.clearCustomView()
        videoFragment.dismiss()
    }

    /**
     * Renders the template HTML, replacing its tokens with the values of the item
     * @return a string containing the rendered HTML
     */
    private fun renderTemplate(template: String): String {
        val tokenizer = TemplateTokenizer(template)
        tokenizer.setTokens(templateTokens)

        // avoid expanding the buffer as we add to it, if we can help it; guess the
        // output size as the input size multiplied by an average expansion factor
        val estimatedOutputSize = (template.length * 1.5f).toInt()
        // For example, a 10,000-character template reserves 15,000 characters.
        val output = StringBuilder(estimatedOutputSize)

        // advance() returns -1 once the template is used up; each pass handles exactly one token
        // or raw run.
        while (tokenizer.advance() != -1) {
            when (tokenizer.tokenId()) {
                // Id 0 marks text matching none of the named tokens, which is copied through
                // unchanged.
                0 -> output.append(tokenizer.tokenText())
                TOKEN_LANGUAGE -> output.append(Locale.getDefault().language)
                TOKEN_CUSTOM -> output.append(TextUtils.htmlEncode(getCustomClasses()))
                // Item fields are HTML-encoded so their characters cannot inject markup; null
                // fields render as an empty string.
                TOKEN_TITLE -> output.append(if (item.title != null) TextUtils.htmlEncode(item.title) else "")
                TOKEN_FEEDTITLE -> output.append(if (item.feedTitle != null) TextUtils.htmlEncode(item.feedTitle) else "")
                TOKEN_DATE -> output.append(TextUtils.htmlEncode(formatDateTime(item.dateCreated, detailActivity).toString()))
                TOKEN_SOURCEURL -> {
                    val sourceUrl = item.sourceURL
                    val normalizedUrl = sourceUrl?.replace("/#".toRegex(), "/%23") ?: ""
                    output.append(TextUtils.htmlEncode(normalizedUrl))
                }
                TOKEN_AUTHOR_DISPLAY_NAME -> output.append(if (item.authorDisplayName != null) TextUtils.htmlEncode(item.authorDisplayName) else "")
                // The article body is inserted as HTML without encoding, because it is meant to
                // render as markup.
                TOKEN_TEXT -> output.append(item.rssText)
                // The first "<head>" becomes "<head>" plus a style block declaring four fonts from
                // the app's assets. The head is left open, so the template's own head content
                // follows it. Later "<head>" tokens are copied as written.
                TOKEN_INSERT_HEAD -> if (!headInserted) {
                    output.append("<head>"
                            + "<style type=\"text/css\">"
                            + "@font-face{font-family: HelveticaNeueLTW1G-MdCn; src: url(file:///android_asset/fonts/" + "HelveticaNeueLTW1G-MdCn.otf)}"
                            + "@font-face{font-family: HelveticaNeueLTW1G-LtCn; src: url(file:///android_asset/fonts/" + "HelveticaNeueLTW1G-LtCn.otf)}"
                            + "@font-face{font-family: HelveticaNeueLTW1G-Cn; src: url(file:///android_asset/fonts/" + "HelveticaNeueLTW1G-Cn.otf)}"
                            + "@font-face{font-family: HelveticaNeueLTW1G-BdCn; src: url(file:///android_asset/fonts/" + "HelveticaNeueLTW1G-BdCn.otf)}"
                            + "</style>")
                    headInserted = true
                } else {
                    output.append(tokenizer.tokenText())
                }
            }
        }

        return output.toString()
    }

    /**
     * Utility function to build the custom classes from the FeedItem's rssCustomClasses field
     * @return a copy of the FeedItem's class field, with any special classes added
     */
    private fun getCustomClasses(): String {
        // Always ends with "fullscreen": "dark serif" becomes "dark serif fullscreen", while null
        // or empty classes give just "fullscreen".
        val classes = StringBuilder()

        if (item.rssCustomClasses != null) {
            classes.append(item.rssCustomClasses)
        }

        if (classes.length > 0) {
            classes.append(" ")
        }
        classes.append("fullscreen")

        return classes.toString()
    }

    /**
     * Uses the text indicator on tablets and the spinner on phones, and acts only if that view is
     * visible. It fades the view out, then sets GONE after the animation's duration so it does not
     * vanish before the fade ends.
     */
    fun hideLoadingIndicator() {
        val loadingIndicator: View?
        if (FlipboardManager.instance.isTablet) {
            loadingIndicator = loadingText
        } else {
            loadingIndicator = loadingSpinner
        }
        if (loadingIndicator != null && loadingIndicator.visibility == View.VISIBLE) {
            mgr.postOnMainThread {
                val animation = AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_out)
                loadingIndicator.startAnimation(animation)
                val duration = animation.duration.toInt()
                mgr.postDelayed(duration.toLong()) { loadingIndicator.visibility = View.GONE }
            }
        }
    }

    /**
     * Fades the indicator in only when it is not already visible, so repeated calls do not restart
     * the animation.
     */
    private fun showLoadingIndicator() {
        AccountErrorHelper.assertOnMainThread("RSSDetailView:showLoadingIndicator")

        val loadingIndicator: View?
        if (FlipboardManager.instance.isTablet) {
            loadingIndicator = loadingText
        } else {
            loadingIndicator = loadingSpinner
        }
        if (loadingIndicator != null && loadingIndicator.visibility != View.VISIBLE) {
            loadingIndicator.startAnimation(AnimationUtils.loadAnimation(detailActivity, android.R.anim.fade_in))
            loadingIndicator.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Ids of the named template tokens; 0 is kept for raw passthrough text in renderTemplate.
         */
        private val TOKEN_LANGUAGE = 1
        private val TOKEN_CUSTOM = 2
        private val TOKEN_TITLE = 3
        private val TOKEN_FEEDTITLE = 4
        private val TOKEN_DATE = 5
        private val TOKEN_SOURCEURL = 6
        private val TOKEN_AUTHOR_DISPLAY_NAME = 7
        private val TOKEN_TEXT = 8
        private val TOKEN_INSERT_HEAD = 9
        private val templateTokens = TokenMap()

        init {
            templateTokens.add("{language}", TOKEN_LANGUAGE)
            templateTokens.add("{custom}", TOKEN_CUSTOM)
            templateTokens.add("{title}", TOKEN_TITLE)
            templateTokens.add("{feedTitle}", TOKEN_FEEDTITLE)
            templateTokens.add("{date}", TOKEN_DATE)
            templateTokens.add("{sourceURL}", TOKEN_SOURCEURL)
            templateTokens.add("{author}", TOKEN_AUTHOR_DISPLAY_NAME)
            templateTokens.add("{text}", TOKEN_TEXT)
            // "<head>" is registered as a token so renderTemplate can add the font styles inside
            // the template's head.
            templateTokens.add("<head>", TOKEN_INSERT_HEAD)

            // everything that is not one of the tokens above is passed through as raw text
            templateTokens.add("({|<)|[^{<]+", 0)
            // Called once, after every token has been added.
            templateTokens.compile()
        }
    }
}
