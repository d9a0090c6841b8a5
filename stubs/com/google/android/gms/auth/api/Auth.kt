// Stand-in for Play services' Auth entry point: b is the key a GoogleApiClient (common.api.d) finds
// its sign-in client by.
package com.google.android.gms.auth.api

import com.google.android.gms.auth.api.signin.internal.h

object a_2 {
    @JvmField
    val b: Class<h> = h::class.java
}
