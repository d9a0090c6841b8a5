// Stand-in for the IAB Open Measurement SDK's entry point. Activation succeeds for its own
// version; there are no verification vendors here to report to.
package com.iab.omid.library.flipboard

import android.content.Context

object Omid {
    private const val VERSION = "1.2.0"
    var isActive = false
        private set

    @JvmStatic
    fun getVersion() = VERSION

    @JvmStatic
    fun activateWithOmidApiVersion(version: String, context: Context): Boolean {
        isActive = version == VERSION
        return isActive
    }
}
