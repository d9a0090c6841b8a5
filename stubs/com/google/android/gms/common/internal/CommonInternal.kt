// Stand-in for Play services' Preconditions (ae), ClientSettings (g, c_3 = the scopes asked for) and
// GmsClient (n: a client of a service it binds by the service's start action; d_3 = its context,
// p() = the service).
package com.google.android.gms.common.internal

import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import com.google.android.gms.auth.api.signin.internal.SignInService
import com.google.android.gms.common.api.Scope
import com.google.android.gms.common.api.a_2
import com.google.android.gms.common.api.d

object ae {
    @JvmStatic
    fun <T> a(reference: T?): T = reference ?: throw NullPointerException()
}

class g(@JvmField val c_3: Set<Scope>)

@Suppress("UNUSED_PARAMETER")
abstract class n(@JvmField protected val d_3: Context, looper: Looper, apiId: Int, settings: g, callbacks: d.b?, failed: d.c?) : a_2.b {
    private var service: IInterface? = null

    protected abstract fun a(binder: IBinder?): IInterface?

    protected abstract fun b(): String

    protected abstract fun a(): String

    abstract fun e(): Int

    abstract fun c(): Boolean

    abstract fun d(): Intent

    fun p(): IInterface? = service ?: a(SignInService.bind(a())).also { service = it }
}
