/*
 * Hosts an MRAID ad page in a WebView inside this RelativeLayout, passing page script calls to
 * Kotlin callbacks and pushing state, size and position back into the page as mraid.* JavaScript.
 * Each constructor builds the WebView and reads the screen metrics. While the state is LOADING,
 * layout records the screen size and this view's screen rect. Once the page reports it has loaded
 * and layout has happened, postInitialize sends the startup properties and moves the state to
 * DEFAULT. From there, expand moves the live WebView into a full-screen container and leaves a
 * snapshot inline, and close reverses this with a slide-down animation. Bridge calls arrive off
 * the main thread, so their view work is posted to the main thread, and all of these steps share
 * the state fields.
 */
package flipboard.mraid

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import flipboard.service.FlipboardManager
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.view.Selectable

class MraidView : RelativeLayout, Selectable {

    /**
     * Registered under the name FlipboardMRAIDBridge in createWebView, so its annotated methods
     * are what the page's script can call.
     */
    private val bridge = MraidBridge()

    /**
     * The last state sent with fireStateChangeEvent. It is null until the first updateState, so
     * that first call always fires.
     */
    private var previousState: State? = null

    /**
     * Set by the page through useCustomClose. When true, expand adds no closeButton to the
     * expanded container.
     */
    private var customClose = false
    /**
     * Becomes true when the page calls onPageLoaded. Together with layout, it decides when
     * postInitialize runs.
     */
    private var pageLoaded = false

    /**
     * postInitialize sends each entry to the page as mraid.setSupports(value, true). An empty list
     * sends nothing.
     */
    var supportedFeatures: List<NativeSupportedFeatures> = listOf()

    /**
     * No-op defaults, so every callback below can be invoked without a null check.
     */
    private val doNothing: () -> Unit = {}
    private val doNothingWithString: (String) -> Unit = {}

    /**
     * Receives the whole url, including its "tel:" prefix, from the bridge's open.
     */
    var mraidNativeFeatureCallTel: (String) -> Unit = doNothingWithString

    /**
     * Receives urls from open that start with neither "sms:" nor "tel:", and every navigation the
     * WebViewClient intercepts.
     */
    var mraidNativeFeatureOpenBrowser: (String) -> Unit = doNothingWithString

    var mraidNativeFeatureSendSms: (String) -> Unit = doNothingWithString

    var mraidNativeFeaturePlayVideo: (String) -> Unit = doNothingWithString

    /**
     * Called from the WebView's onLayout when the state is EXPANDED and updateState reports a
     * change.
     */
    var mraidViewExpanded: () -> Unit = doNothing

    /**
     * Called after close's slide-down animation ends and the container has been detached.
     */
    var mraidViewClosed: () -> Unit = doNothing

    /**
     * Called from onPageLoaded on the thread that delivers bridge calls, without being posted to
     * the main thread.
     */
    var mraidViewLoaded: () -> Unit = doNothing

    /**
     * Moves between this view and expandedContainer during expand and close.
     */
    lateinit var webView: WebView
        private set

    /**
     * The rect in screen pixels that sendCurrentPosition reports. It is refreshed in the WebView's
     * onLayout while the state is DEFAULT or EXPANDED.
     */
    private var defaultRect = Rect()
    /**
     * Starts at LOADING, becomes DEFAULT in postInitialize, EXPANDED in expand, and DEFAULT again
     * in close.
     */
    private var state = State.LOADING
    /**
     * This view's screen rect, captured by the outer onLayout only while the state is LOADING.
     */
    private var currentRect = Rect()

    /**
     * Screen pixel size captured during loading and sent as mraid.setScreenSize in dp. It is 0x0
     * until the first layout.
     */
    private var maxSize = ScreenSize()

    /**
     * Filled once in the constructor from the default display and read by every LOADING layout
     * afterwards.
     */
    private val screenMetrics: DisplayMetrics

    /**
     * Full-screen host for the WebView while expanded. expand adds it to the Activity content, and
     * the end of close's animation removes it.
     */
    private val expandedContainer: RelativeLayout = RelativeLayout(context)
    private val closeButton: ImageView = ImageView(context).apply { setImageResource(R.drawable.mraid_close) }

    private val controller: MraidController = MraidController()

    /**
     * Pixel dimensions. The no-argument form gives 0x0 before the first measurement.
     */
    private class ScreenSize {
        val width: Int
        val height: Int

        constructor(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        constructor() {
            this.width = 0
            this.height = 0
        }
    }

    /**
     * postInitialize always sends INLINE as the placement type.
     */
    enum class PlacementType(val value: String) {
        INLINE("inline"),
        INTERSTITIAL("interstitial")
    }

    /**
     * The value strings are what the page receives in fireStateChangeEvent.
     */
    enum class State(val value: String) {
        DEFAULT("default"),
        LOADING("loading"),
        EXPANDED("expanded"),
        RESIZED("resized"),
        HIDDEN("hidden")
    }

    /**
     * The value strings are the feature names passed to mraid.setSupports.
     */
    enum class NativeSupportedFeatures(val value: String) {
        SMS("sms"),
        TEL("tel"),
        INLINE_VIDEO("inlineVideo"),
        CALENDAR("calendar"),
        STORE_PICTURE("storePicture")
    }

    /**
     * The context must be an Activity: the cast throws ClassCastException otherwise, and expand
     * and close rely on the same cast.
     */
    constructor(context: Context) : super(context) {
        webView = createWebView()
        addView(webView)
        screenMetrics = DisplayMetrics()
        (getContext() as Activity).getWindowManager().getDefaultDisplay().getMetrics(screenMetrics)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        webView = createWebView()
        addView(webView)
        screenMetrics = DisplayMetrics()
        (getContext() as Activity).getWindowManager().getDefaultDisplay().getMetrics(screenMetrics)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        webView = createWebView()
        addView(webView)
        screenMetrics = DisplayMetrics()
        (getContext() as Activity).getWindowManager().getDefaultDisplay().getMetrics(screenMetrics)
    }

    /**
     * Builds the WebView: visibility changes pause and resume it, and its layouts push state and
     * position to the page.
     */
    private fun createWebView(): WebView {
        val webView = object : WebView(context) {
            override fun onWindowVisibilityChanged(visibility: Int) {
                super.onWindowVisibilityChanged(visibility)
                if (visibility == View.VISIBLE) {
                    onResume()
                } else {
                    onPause()
                }
            }

            // The same state order as the outer class: LOADING waits for the page, while DEFAULT
            // and EXPANDED report their rect after each layout.
            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                super.onLayout(changed, left, top, right, bottom)
                // This covers the case where the page loaded before layout. onPageLoaded covers
                // the reverse order.
                if (state == State.LOADING) {
                    if (pageLoaded) {
                        postInitialize(this@MraidView)
                    }
                } else if (state == State.EXPANDED) {
                    defaultRect = computeScreenRect(this)
                    controller.sendCurrentPosition()
                    if (controller.updateState()) {
                        mraidViewExpanded()
                    }
                } else if (state == State.DEFAULT) {
                    // Reports the inline rect captured while loading, not the WebView's live
                    // position.
                    defaultRect = Rect(currentRect)
                    controller.sendCurrentPosition()
                    controller.updateState()
                }
            }
        }
        webView.layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        webView.isScrollContainer = false
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.isFocusableInTouchMode = true
        // The page calls open, expand, close and the other methods through this name.
        webView.addJavascriptInterface(bridge, "FlipboardMRAIDBridge")
        val settings = webView.getSettings()
        settings.javaScriptEnabled = true
        // setAcceptThirdPartyCookies exists from API 21. Below that, the platform default applies.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
        webView.webViewClient = object : WebViewClient() {
            // Returning true stops the WebView from loading the url itself, so every navigation
            // goes to the open-browser callback instead.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                mraidNativeFeatureOpenBrowser(url)
                return true
            }
        }
        return webView
    }

    /**
     * The formatter receives the current user agent and its result replaces it, so a formatter
     * can, for example, append a suffix.
     */
    fun setUserAgentFormatter(formatter: (String) -> String) {
        webView.getSettings().userAgentString = formatter(webView.getSettings().userAgentString)
    }

    /**
     * Records the size and position only while LOADING, for postInitialize to send.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (state == State.LOADING) {
            val width = screenMetrics.widthPixels
            val height = screenMetrics.heightPixels
            if (width != maxSize.width || height != maxSize.height) {
                maxSize = ScreenSize(width, height)
            }
            currentRect = computeScreenRect(this)
        }
    }

    /**
     * Methods called from page script. They run off the main thread, which is why expand and close
     * post their view work.
     */
    inner class MraidBridge {
        @JavascriptInterface
        fun open(url: String) {
            // The prefix checks are case-sensitive: "SMS:..." goes to the browser callback, while
            // "sms:..." goes to the SMS callback.
            if (url.startsWith("sms:")) {
                mraidNativeFeatureSendSms(url)
            } else if (url.startsWith("tel:")) {
                mraidNativeFeatureCallTel(url)
            } else {
                mraidNativeFeatureOpenBrowser(url)
            }
        }

        @JavascriptInterface
        fun onPageLoaded() {
            pageLoaded = true
            mraidViewLoaded()
            // If layout already happened, initialize now. Otherwise the WebView's first LOADING
            // layout with pageLoaded set does it.
            if (isLaidOut) {
                postInitialize(this@MraidView)
            }
        }

        @JavascriptInterface
        fun useCustomClose(use: Boolean) {
            customClose = use
        }

        @JavascriptInterface
        fun expand() {
            // Only DEFAULT can expand. The state is set right away on the bridge thread, so a
            // second call before the posted work runs is ignored.
            if (state === State.DEFAULT) {
                state = State.EXPANDED
                FlipboardManager.instance.postOnMainThread(Runnable {
                    // Leaves a static image of the ad in the inline slot while the live WebView
                    // moves out. Bitmap.createBitmap throws if the width or height is zero.
                    val webViewBitmap = Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.RGB_565)
                    val webViewCanvas = Canvas(webViewBitmap)
                    webView.draw(webViewCanvas)
                    val webViewImageView = ImageView(context)
                    webViewImageView.setImageBitmap(webViewBitmap)
                    this@MraidView.addView(webViewImageView)
                    // The WebView must leave this view before it is added to expandedContainer,
                    // because a view can have only one parent.
                    this@MraidView.removeView(webView)
                    // Clears whatever a previous expansion left, such as the closeButton.
                    expandedContainer.removeAllViews()
                    expandedContainer.animation = AnimationUtils.loadAnimation(context, R.anim.mraid_slide_up)
                    expandedContainer.layoutParams = RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT)
                    expandedContainer.addView(webView)
                    if (!customClose) {
                        val params = RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT)
                        // The item_space dimension, in pixels, is used as the margin on all four
                        // sides, with the button pinned to the top right.
                        val spacing = this@MraidView.resources.getDimensionPixelSize(R.dimen.item_space)
                        params.setMargins(spacing, spacing, spacing, spacing)
                        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

                        closeButton.layoutParams = params
                        // Calls the bridge's close, the same path the page uses.
                        closeButton.setOnClickListener { close() }
                        expandedContainer.addView(closeButton)
                    }
                    (context as Activity).addContentView(expandedContainer, RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT))
                })
            }
        }

        @JavascriptInterface
        fun close() {
            // The state is checked inside the posted runnable, so a close that comes before an
            // expand has finished its work, or while in DEFAULT, does nothing.
            FlipboardManager.instance.postOnMainThread(Runnable {
                // Only an expanded ad has anything to close.
                if (state !== State.EXPANDED && state !== State.RESIZED) return@Runnable
                state = State.DEFAULT
                // Removes the snapshot image that expand left in the inline slot.
                this@MraidView.removeAllViews()
                // Snapshots the expanded container, so that the slide-down animates a still image
                // while the live WebView returns inline.
                val expandedContainerBitmap = Bitmap.createBitmap(
                        expandedContainer.width,
                        expandedContainer.height,
                        Bitmap.Config.RGB_565)
                val expandedContainerCanvas = Canvas(expandedContainerBitmap)
                expandedContainer.draw(expandedContainerCanvas)
                expandedContainer.removeAllViews()
                val expandedContainerImageView = ImageView(context)
                expandedContainerImageView.setImageBitmap(expandedContainerBitmap)
                expandedContainer.addView(expandedContainerImageView)
                // Removing all views from expandedContainer above has already detached the
                // WebView, so adding it here cannot fail on an existing parent.
                this@MraidView.addView(webView)
                val animation = AnimationUtils.loadAnimation(context, R.anim.mraid_slide_down)
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        // Detaching the container from the Activity content lets the next expand
                        // call addContentView again without hitting a parent that is already set.
                        expandedContainer.removeAllViews()
                        (expandedContainer.parent as ViewGroup).removeView(expandedContainer)
                        mraidViewClosed()
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                    }
                })
                expandedContainer.startAnimation(animation)
            })
        }

        @JavascriptInterface
        fun playVideo(url: String) {
            mraidNativeFeaturePlayVideo(url)
        }

    }

    /**
     * provides communication with the JS side of the MRAID implementation.
     */
    inner class MraidController {

        // Fires a state change event only when the state differs from the last one sent.
        fun updateState(): Boolean {
            if (previousState != state) {
                ActivityUtils.runJavascript(webView, "mraid.fireStateChangeEvent(\"${state.value}\")")
                previousState = state
                return true
            }
            return false
        }

        fun sendCurrentPosition() {
            // Converts each edge of defaultRect from pixels to dp with pxToDp before sending.
            val x = ActivityUtils.pxToDp(defaultRect.left, context)
            val y = ActivityUtils.pxToDp(defaultRect.top, context)
            val width = ActivityUtils.pxToDp(defaultRect.width(), context)
            val height = ActivityUtils.pxToDp(defaultRect.height(), context)
            ActivityUtils.runJavascript(webView, "mraid.setCurrentPosition($x, $y, $width, $height)")
        }

        fun sendSupportedFeatures() {
            for (feature in supportedFeatures) {
                ActivityUtils.runJavascript(webView,
                        "mraid.setSupports(\"${feature.value}\", true);")
            }
        }

        /**
         * Called by select.
         */
        fun sendViewableChange(value: Boolean) {
            ActivityUtils.runJavascript(webView, "mraid.fireViewableChangeEvent($value)")
        }

    }

    /**
     * Resumes or pauses the WebView and tells the page whether it is viewable. It returns the
     * argument unchanged.
     */
    override fun select(viewable: Boolean): Boolean {
        if (viewable) {
            webView.onResume()
            controller.sendViewableChange(true)
        } else {
            webView.onPause()
            controller.sendViewableChange(false)
        }
        return viewable
    }

    companion object {
        /**
         * Returns the view's bounds in screen coordinates. For example, a 300x250 view whose
         * top-left corner is at (40, 600) gives Rect(40, 600, 340, 850).
         */
        private fun computeScreenRect(view: View): Rect {
            val width = view.width
            val height = view.height

            val locations = IntArray(2)
            view.getLocationOnScreen(locations)
            val x = locations[0]
            val y = locations[1]

            return Rect(x, y, x + width, y + height)
        }

        // Sends the initial MRAID properties to the page and switches to the default state.
        private fun postInitialize(view: MraidView) {
            // The state is set to DEFAULT first so that updateState fires "default" before the
            // ready event. The second setCurrentPosition, built from currentRect, follows the one
            // built from defaultRect, so the page's last reported position is the rect captured
            // during loading.
            FlipboardManager.instance.postOnMainThread(Runnable {
                view.state = State.DEFAULT
                ActivityUtils.runJavascript(view.webView, "mraid.logLevel = mraid.LogLevelEnum.ERROR;")
                ActivityUtils.runJavascript(view.webView, "mraid.setPlacementType(\"" + PlacementType.INLINE.value + "\")")
                view.controller.sendSupportedFeatures()
                view.controller.updateState()
                ActivityUtils.runJavascript(view.webView, "mraid.fireReadyEvent()")
                val maxWidth = ActivityUtils.pxToDp(view.maxSize.width, view.context)
                val maxHeight = ActivityUtils.pxToDp(view.maxSize.height, view.context)
                ActivityUtils.runJavascript(view.webView, "mraid.setScreenSize($maxWidth, $maxHeight)")
                view.controller.sendCurrentPosition()
                val x = ActivityUtils.pxToDp(view.currentRect.left, view.context)
                val y = ActivityUtils.pxToDp(view.currentRect.top, view.context)
                val width = ActivityUtils.pxToDp(view.currentRect.width(), view.context)
                val height = ActivityUtils.pxToDp(view.currentRect.height(), view.context)
                ActivityUtils.runJavascript(view.webView, "mraid.setCurrentPosition($x, $y, $width, $height)")
            })
        }
    }
}
