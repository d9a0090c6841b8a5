package com.google.android.gms.auth.api.credentials

import android.app.Activity

/**
 * Stand-in for Play services' credential store entry point.
 */
object Credentials {
    @JvmStatic
    fun getClient(activity: Activity) = CredentialsClient()
}
