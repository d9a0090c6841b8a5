/*
 * Shows a web page in an FLWebView with an animated progress bar, taking its URL from the
 * arguments built by newInstance. In onCreate the URL is compared with the terms, privacy and
 * account-help URLs from the current config; a recognised type is logged as a first-launch enter
 * event there and as an exit event in onDestroy. Links with external schemes or mailto leave the
 * WebView through openExternalLink. For the account-help page, a contact-us button is also added
 * to the host's toolbar.
 */
package flipboard.activities

import android.annotation.TargetApi
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.BaseWebChromeClient
import flipboard.gui.FLWebView
import flipboard.service.ConfigLoader
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.HelpLauncher

class WebPageFragment : LifecycleFragment() {
    private var urlType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing URL becomes an empty string, so the comparisons below run on a non-null value.
        val url = arguments!!.getString("extra_url") ?: ""
        // The first two types need an exact match; the account-help type only needs the URL to
        // contain the help URL, e.g. with a longer path or query after it.
        urlType = when (url) {
            ConfigLoader.loadCurrentConfig().termsOfUseURLString -> "tos"
            ConfigLoader.loadCurrentConfig().privacyPolicyURLString -> "privacy_policy"
            else -> if (url.contains(ConfigLoader.loadCurrentConfig().accountHelpURLString)) {
                "forget_username_pwd"
            } else {
                null
            }
        }

        // Events are sent only for a recognised type, and onDestroy checks the same field, so
        // enter and exit are logged for the same pages.
        urlType?.let {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, it)
                    .submit()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.generic_webview, container, false)
        val progressBar = rootView.findViewById<ProgressBar>(R.id.generic_webview_loading_progress)
        val webView = rootView.findViewById<FLWebView>(R.id.generic_webview_webview)

        webView.webChromeClient = ProgressWebChromeClient(progressBar)
        webView.webViewClient = object : WebViewClient() {
            // This overload serves older Android versions, while newer ones call the
            // WebResourceRequest overload below; returning true stops the WebView from loading the
            // URL itself.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (openExternalLink(view.context, Uri.parse(url))) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (openExternalLink(view.context, request.url)) {
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                // Empties the bar on error, so it does not stay partly filled.
                progressBar.progress = 0
            }
        }

        webView.loadUrl(arguments!!.getString("extra_url"))
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (urlType == "forget_username_pwd") {
            // Without a toolbar on the host, no button is added.
            val toolbar = this.hostActivity?.toolbar ?: return
            val forgotTextView = LayoutInflater.from(context).inflate(R.layout.toolbar_text_button, toolbar, false) as TextView
            with(forgotTextView) {
                this.setText(R.string.contact_us)
                setOnClickListener { HelpLauncher.contactSupport(this@WebPageFragment.activity!!, "detail") }
            }
            toolbar.addView(forgotTextView)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        urlType?.let {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, it)
                    .submit()
        }
    }

    class ProgressWebChromeClient(private val progressBar: ProgressBar) : BaseWebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)

            // Each progress report starts a new 100 ms animation from the bar's current value to
            // newProgress.
            ObjectAnimator.ofInt(progressBar, "progress", newProgress).apply {
                duration = 100
                interpolator = DecelerateInterpolator()
                addListener(animationListener)
                start()
            }
        }

        /**
         * Shared by every animation this client starts; the check runs as each one ends, so the
         * bar empties only after the animation that reached 100.
         */
        private val animationListener = object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Reset the progress bar after it's done animating to 100%
                if (progressBar.progress == 100) {
                    progressBar.progress = 0
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun openExternalLink(context: Context, uri: Uri): Boolean {
            val scheme = uri.scheme
            // Returns true when the link was handed to another app, which tells the WebView client
            // to skip loading it.
            if (FLWebView.externalSchemes.contains(scheme)) {
                ActivityUtils.openUri(context, uri)
                return true
            } else if ("mailto" == scheme) {
                // mailto links go out as an ACTION_SENDTO intent carrying the URI as its data.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.type = "text/html"
                intent.data = uri
                context.startActivity(intent)
                return true
            }
            return false
        }

        @JvmStatic
        fun newInstance(url: String, navFrom: String): WebPageFragment {
            val fragment = WebPageFragment()
            val args = Bundle()
            args.putString("extra_url", url)
            args.putString("extra_nav_from", navFrom)
            fragment.arguments = args
            return fragment
        }
    }
}
