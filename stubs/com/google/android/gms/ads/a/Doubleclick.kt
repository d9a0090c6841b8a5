// Stand-in for Google Mobile Ads' DFP publisher request and banner view (PublisherAdRequest,
// PublisherAdView) under the names the app's ad code calls. Nothing fills: a load ends in the
// listener's "no fill" error, posted on the main thread.
package com.google.android.gms.ads.a

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

/** PublisherAdRequest. */
class c private constructor(val customTargeting: Map<String, List<String>>, val categoryExclusions: List<String>) {
    /** PublisherAdRequest.Builder */
    class a_2 {
        private val targeting = LinkedHashMap<String, List<String>>()
        private val exclusions = ArrayList<String>()
        fun a(key: String, value: String) = apply { targeting[key] = listOf(value) }
        fun a(key: String, values: List<String>) = apply { targeting[key] = values }
        fun a(category: String) = apply { exclusions += category }
        fun a() = c(targeting, exclusions)
    }
}

/** PublisherAdView. */
class d(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adListener: com.google.android.gms.ads.a_2? = null
    var adSize: com.google.android.gms.ads.d = com.google.android.gms.ads.d(0, 0)
        private set
    private var adSizes: Array<out com.google.android.gms.ads.d> = emptyArray()

    fun setAdSizes(vararg sizes: com.google.android.gms.ads.d) {
        adSizes = sizes
        sizes.firstOrNull()?.let { adSize = it }
    }

    /** loadAd */
    fun a(request: c) {
        Handler(Looper.getMainLooper()).post { adListener?.a(com.google.android.gms.ads.a_2.ERROR_CODE_NO_FILL) }
    }
}
