// Stand-in for Facebook Audience Network (native ad, its listener and error, media and ad
// choices views) under the names the app's ad code calls. No ad network is reachable here: a
// load ends in the listener's "no fill" error, posted on the main thread, so the app's own
// fallback to its next ad runs.
package com.facebook.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** Ad */
interface a_2

/** AdError: code, message. */
class c(private val code: Int, private val message: String) {
    fun a() = code
    fun b() = message
}

/** AdListener: loaded, clicked, error. */
interface d {
    fun a(ad: a_2)
    fun b(ad: a_2)
    fun a(ad: a_2, error: c?)
}

/** NativeAd */
class NativeAd(val context: Context, val placementId: String?) : a_2 {
    private var listener: d? = null
    private var loaded = false
    private var view: View? = null

    /** setAdListener */
    fun a(listener: d) { this.listener = listener }

    /** loadAd: nothing fills. */
    fun a() {
        Handler(Looper.getMainLooper()).post { listener?.a(this, c(1001, "No fill")) }
    }

    /** Cover image, title, body, call to action, social context, id: only a loaded ad has them. */
    fun b(): Image = throw IllegalStateException("ad not loaded")
    fun c(): String? = null
    fun d(): String? = null
    fun e(): String? = null
    fun f(): String? = null
    fun g(): String? = null

    /** registerViewForInteraction */
    fun a(view: View) { this.view = view }

    /** unregisterView */
    fun i() { view = null }

    /** An image: url, width, height. */
    class Image(private val url: String, private val width: Int, private val height: Int) {
        fun a() = url
        fun b() = width
        fun c() = height
    }
}

/** The view a native ad's media shows in. */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var nativeAd: NativeAd? = null
        private set

    fun setNativeAd(ad: NativeAd?) { nativeAd = ad }
}

/** AdChoicesView */
class b(context: Context, val nativeAd: NativeAd?) : FrameLayout(context)
