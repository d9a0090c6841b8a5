// Stand-in for the ads SDK's registry of its services; i() is its reporter of exceptions the SDK
// caught, which logs each under the place it was caught.
package com.google.android.gms.ads.internal

import android.util.Log

object aw {
    private val reporter = Reporter()

    @JvmStatic
    fun i() = reporter

    class Reporter {
        fun a(e: Throwable, tag: String) {
            Log.w("Ads", tag, e)
        }
    }
}
