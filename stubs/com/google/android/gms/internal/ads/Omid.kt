// Stand-in for the ads SDK's bundled OMID (Open Measurement) library and helpers under the names
// ClientOmid calls: vq (the OMID service's calls), vs (Omid: version, active, compatible, activate),
// vz (Partner), vx (AdSessionContext), vw (AdSessionConfiguration), zzaxg (Owner), vv/vy (AdSession:
// start, finish, ad view, friendly obstructions), xc (argument checks), lk/on (error logs) and awh
// (IVideoController). Sessions keep their state here; nothing is measured or sent.
package com.google.android.gms.internal.ads

import android.content.Context
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.webkit.WebView
import com.google.android.gms.dynamic.IObjectWrapper

interface awh

object lk {
    @JvmStatic
    fun c(message: String, e: Throwable) {
        Log.e("Ads", message, e)
    }
}

object on {
    @JvmStatic
    fun c(message: String, e: Throwable) {
        Log.e("Ads", message, e)
    }
}

abstract class vq {
    @Throws(RemoteException::class)
    abstract fun initializeOmid(context: IObjectWrapper?): Boolean

    @Throws(RemoteException::class)
    abstract fun getVersion(): String?

    @Throws(RemoteException::class)
    abstract fun createHtmlAdSession(version: String?, webView: IObjectWrapper?, customReferenceData: String?,
                                     impressionsOwner: String?, videoEventsOwner: String?): IObjectWrapper?

    abstract fun startAdSession(adSession: IObjectWrapper?)

    abstract fun registerAdView(adSession: IObjectWrapper?, view: IObjectWrapper?)

    abstract fun addFriendlyObstruction(adSession: IObjectWrapper?, view: IObjectWrapper?)

    abstract fun finishAdSession(adSession: IObjectWrapper?)
}

object vs {
    private var active = false

    @JvmStatic
    fun a() = "1.2.0"

    @JvmStatic
    fun b() = active

    /** A version of the same major version is compatible. */
    @JvmStatic
    fun a(version: String?) = version?.substringBefore('.') == a().substringBefore('.')

    @JvmStatic
    fun a(version: String?, context: Context): Boolean {
        active = a(version)
        return active
    }
}

class vz(val name: String, val version: String)

class vx(val partner: vz, val webView: WebView, val customReferenceData: String?)

class vw(val impressionOwner: zzaxg, val videoEventsOwner: zzaxg?)

enum class zzaxg { NATIVE, JAVASCRIPT, NONE }

abstract class vv {
    var started = false
    var finished = false
    var adView: View? = null
    val obstructions = mutableListOf<View>()

    fun a() {
        started = true
    }

    fun b() {
        finished = true
    }

    fun a(view: View) {
        adView = view
    }

    fun b(view: View) {
        obstructions.add(view)
    }
}

class vy(val configuration: vw, val context: vx) : vv()

object xc {
    @JvmStatic
    fun a(value: String?, message: String) = require(!value.isNullOrEmpty()) { message }

    @JvmStatic
    fun a(value: Any?, message: String) = require(value != null) { message }
}
