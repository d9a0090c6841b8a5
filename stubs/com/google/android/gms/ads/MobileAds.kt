// Stand-in for Google Mobile Ads (DFP): the ad loader, ad listener, ad size, video options and video
// controller under the names the app's ad code calls. No ad network is reachable here: every
// request ends in the listener's "no fill" error, posted on the main thread, so the app's own
// fallback to its next ad runs.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.k
import com.google.android.gms.ads.formats.l
import com.google.android.gms.ads.formats.m

/** AdListener. */
abstract class a_2 {
    /** onAdClicked */
    open fun a() {}
    /** onAdFailedToLoad */
    open fun a(errorCode: Int) {}
    /** onAdLoaded */
    open fun b() {}
    /** onAdImpression */
    open fun f() {}

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

/** AdSize: width, height. */
class d(private val width: Int, private val height: Int) {
    fun a() = width
    fun b() = height
    override fun toString() = "${width}x$height"
}

/** AdLoader. */
class b_2 private constructor(private val listener: com.google.android.gms.ads.a_2?) {
    /** loadAd: nothing fills, so the listener hears "no fill". */
    fun a(request: com.google.android.gms.ads.a.c) {
        Handler(Looper.getMainLooper()).post { listener?.a(com.google.android.gms.ads.a_2.ERROR_CODE_NO_FILL) }
    }

    /** AdLoader.Builder */
    class a_2(val context: Context, val adUnitId: String?) {
        private var adListener: com.google.android.gms.ads.a_2? = null
        fun a(listener: m.a_2) = this
        fun a(listener: k, vararg sizes: d) = this
        fun a(options: l) = this
        fun a(options: com.google.android.gms.ads.formats.c) = this
        fun a(listener: com.google.android.gms.ads.a_2): a_2 {
            adListener = listener
            return this
        }
        fun a() = b_2(adListener)
    }
}

/** VideoOptions. */
class j private constructor() {
    /** VideoOptions.Builder */
    class a_2 {
        fun a() = this
        fun b() = j()
    }
}

/** VideoController of a native ad: an ad here has no video. */
class i {
    private var muted = true
    private var callbacks: a_2? = null
    /** setVideoLifecycleCallbacks */
    fun a(callbacks: a_2) { this.callbacks = callbacks }
    /** play */
    fun b() {}
    /** pause */
    fun c() {}
    /** isMuted */
    fun d() = muted
    /** mute */
    fun a(mute: Boolean) { muted = mute }
    /** isCustomControlsEnabled */
    fun e() = false
    /** hasVideoContent */
    fun f() = false
    /** getAspectRatio */
    fun g() = 0f

    /** VideoLifecycleCallbacks: start, play, pause, end. */
    abstract class a_2 {
        open fun a() {}
        open fun b() {}
        open fun c() {}
        open fun d() {}
    }
}
