// Stand-in for Play services' BasePendingResult (a(result) sets the result) and
// SignInConnectionListener (l, j() = onComplete).
package com.google.android.gms.common.api.internal

import com.google.android.gms.common.api.e
import com.google.android.gms.common.api.h

open class BasePendingResult<R : h> : e<R> {
    var result: R? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun a(result: h) {
        this.result = result as R
    }
}

interface l {
    fun j()
}
