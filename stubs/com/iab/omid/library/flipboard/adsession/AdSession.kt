// Stand-in for the IAB Open Measurement SDK's ad sessions: partner, owners, configuration, session
// context, verification scripts, the session and its ad events. Sessions keep their state (the ad
// view, started, finished, impression) as the SDK does and refuse events out of order; nothing is
// sent anywhere.
package com.iab.omid.library.flipboard.adsession

import android.view.View
import android.webkit.WebView
import java.net.URL

class Partner private constructor(val name: String, val version: String) {
    companion object {
        /**
         * Any name and version are taken here; the IAB SDK rejects a null or empty one with an
         * IllegalArgumentException.
         */
        @JvmStatic
        fun createPartner(name: String, version: String) = Partner(name, version)
    }
}

enum class Owner { NATIVE, JAVASCRIPT, NONE }

class AdSessionConfiguration private constructor(val impressionOwner: Owner, val videoEventsOwner: Owner?) {
    companion object {
        @JvmStatic
        fun createAdSessionConfiguration(impressionOwner: Owner, videoEventsOwner: Owner?) =
                AdSessionConfiguration(impressionOwner, videoEventsOwner)
    }
}

class VerificationScriptResource private constructor(val vendorKey: String?, val resourceUrl: URL, val verificationParameters: String?) {
    companion object {
        @JvmStatic
        fun createVerificationScriptResourceWithoutParameters(vendorKey: String?, url: URL) = VerificationScriptResource(vendorKey, url, null)

        @JvmStatic
        fun createVerificationScriptResourceWithParameters(vendorKey: String?, url: URL, parameters: String?) = VerificationScriptResource(vendorKey, url, parameters)
    }
}

class AdSessionContext private constructor(val partner: Partner, val omidJs: String?, val webView: WebView?,
                                           val verificationScriptResources: List<VerificationScriptResource>, val customReferenceData: String?) {
    companion object {
        @JvmStatic
        fun createNativeAdSessionContext(partner: Partner, omidJs: String, resources: List<VerificationScriptResource>, customReferenceData: String?) =
                AdSessionContext(partner, omidJs, null, resources, customReferenceData)

        @JvmStatic
        fun createHtmlAdSessionContext(partner: Partner, webView: WebView, customReferenceData: String?) =
                AdSessionContext(partner, null, webView, emptyList(), customReferenceData)
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    var adView: View? = null
        private set
    var isStarted = false
        private set
    var isFinished = false
        private set

    /** registerAdView */
    fun a(view: View) {
        adView = view
    }

    /** start */
    fun a() {
        check(!isFinished) { "AdSession is finished" }
        isStarted = true
    }

    /** finish */
    fun b() {
        isFinished = true
    }

    companion object {
        /**
         * Builds a session even when Omid was never activated; the IAB SDK throws an
         * IllegalStateException in that case.
         */
        @JvmStatic
        fun createAdSession(configuration: AdSessionConfiguration, context: AdSessionContext) = AdSession(configuration, context)
    }
}

class AdEvents private constructor(private val adSession: AdSession) {
    var impressionOccurred = false
        private set

    /** impressionOccurred */
    fun a() {
        check(adSession.isStarted && !adSession.isFinished) { "AdSession is not started" }
        check(!impressionOccurred) { "Impression already occurred" }
        impressionOccurred = true
    }

    companion object {
        @JvmStatic
        fun createAdEvents(adSession: AdSession) = AdEvents(adSession)
    }
}
