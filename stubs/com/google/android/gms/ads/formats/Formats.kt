// Stand-in for Google Mobile Ads' native ad formats (UnifiedNativeAd and its image, MediaView,
// the ad view options and the loaded listeners) under the names the app's ad code calls. The ad
// loader stand-in never fills, so no UnifiedNativeAd is made by it.
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout

/** OnPublisherAdViewLoadedListener */
interface k {
    fun a(adView: com.google.android.gms.ads.a.d)
}

/** PublisherAdViewOptions */
class l private constructor() {
    class a_2 {
        fun a() = l()
    }
}

/** NativeAdOptions */
class c private constructor(val videoOptions: com.google.android.gms.ads.j?) {
    class a_2 {
        private var videoOptions: com.google.android.gms.ads.j? = null
        fun a(options: com.google.android.gms.ads.j) = apply { videoOptions = options }
        fun a() = c(videoOptions)
    }
}

/** NativeAd.Image: drawable and uri. */
abstract class NativeAd {
    abstract class Image {
        abstract fun a(): Drawable
        abstract fun b(): Uri
    }
}

/** UnifiedNativeAd: headline, images, body, icon, call to action, advertiser, video controller. */
abstract class m {
    abstract fun a(): String?
    abstract fun b(): List<NativeAd.Image>
    abstract fun c(): String?
    abstract fun d(): NativeAd.Image?
    abstract fun e(): String?
    abstract fun f(): String?
    abstract fun j(): com.google.android.gms.ads.i

    /** OnUnifiedNativeAdLoadedListener */
    interface a_2 {
        fun a(nativeAd: m)
    }
}

/** The view a native ad's media plays in. */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
