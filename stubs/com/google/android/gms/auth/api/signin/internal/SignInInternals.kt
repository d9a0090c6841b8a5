// Stand-in for Play services' sign-in internals that the first commit's signin/internal files call:
// b (an extension's parcelable), d (the stored sign-in), e (default sign-in callbacks), i (the
// sign-in API's helpers), n (a sign-in call on a client), r (ISignInCallbacks), t (ISignInService)
// and u (its binder proxy).
package com.google.android.gms.auth.api.signin.internal

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.BasePendingResult
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/** GoogleSignInOptionsExtensionParcelable: version, extension type, its values. */
class b(val versionCode: Int, val type: Int, val bundle: Bundle?)

/** The stored sign-in: the default account's id, and each account and its options as JSON. */
class d private constructor(context: Context) {
    @JvmField
    val a: Lock = ReentrantLock()

    @JvmField
    val b: SharedPreferences = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE)

    fun a(key: String, value: String) {
        a.lock()
        try {
            b.edit().putString(key, value).apply()
        } finally {
            a.unlock()
        }
    }

    /** The stored default account, and its options. */
    fun a(): GoogleSignInAccount? = stored("googleSignInAccount")?.let { GoogleSignInAccount.fromJson(it) }

    fun b(): GoogleSignInOptions? = stored("googleSignInOptions")?.let { GoogleSignInOptions.fromJson(it) }

    private fun stored(prefix: String) = get("defaultGoogleSignInAccount")?.let { get(b(prefix, it)) }

    private fun get(key: String): String? {
        a.lock()
        try {
            return b.getString(key, null)
        } finally {
            a.unlock()
        }
    }

    companion object {
        private var store: d? = null

        @JvmStatic
        @Synchronized
        fun a(context: Context) = store ?: d(context.applicationContext).also { store = it }

        @JvmStatic
        fun b(prefix: String, id: String) = "$prefix:$id"
    }
}

/** Sign-in callbacks that ignore what they are not made for. */
open class e : s() {
    @Throws(RemoteException::class)
    override fun a() {}

    @Throws(RemoteException::class)
    override fun a(status: Status) {}

    @Throws(RemoteException::class)
    override fun b(status: Status) {}
}

object i {
    const val OPTIONS = "config"
    const val ACCOUNT = "googleSignInAccount"

    /** The sign-in intent for these options. */
    @JvmStatic
    fun a(context: Context, options: GoogleSignInOptions): Intent =
            Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.packageName).putExtra(OPTIONS, options.b().toString())

    /** The result the answered sign-in intent holds; no account in it means the user cancelled (12501). */
    @JvmStatic
    fun a(data: Intent?): com.google.android.gms.auth.api.signin.d {
        val account = data?.getParcelableExtra<GoogleSignInAccount>(ACCOUNT)
        return com.google.android.gms.auth.api.signin.d(Status(if (account != null) 0 else 12501), account)
    }

    /** Sign out: forgets the stored sign-in, then tells the service. */
    @JvmStatic
    fun a(apiClient: com.google.android.gms.common.api.d, context: Context): n {
        o.a(context).a()
        return j(apiClient).b()
    }

    /** Revoke access: the same, and the service drops the app's grant. */
    @JvmStatic
    fun b(apiClient: com.google.android.gms.common.api.d, context: Context): n {
        o.a(context).a()
        return l(apiClient).b()
    }
}

/** A sign-in call run on the sign-in client of apiClient; a call the binder fails ends in a failed result (8). */
abstract class n(private val apiClient: com.google.android.gms.common.api.d) : BasePendingResult<Status>() {
    @Throws(RemoteException::class)
    protected abstract fun a(client: com.google.android.gms.common.api.a_2.b)

    protected abstract fun a(status: Status): com.google.android.gms.common.api.h

    fun b() = apply {
        try {
            a(apiClient.a(com.google.android.gms.auth.api.a_2.b))
        } catch (e: RemoteException) {
            a(a(Status(8)))
        }
    }
}

/** ISignInCallbacks: signed in (account and status), signed out, access revoked. */
interface r : IInterface {
    @Throws(RemoteException::class)
    fun a()

    @Throws(RemoteException::class)
    fun a(status: Status)

    @Throws(RemoteException::class)
    fun b(status: Status)
}

/** ISignInService: sign out, revoke access. */
interface t : IInterface {
    @Throws(RemoteException::class)
    fun a(callbacks: r, options: GoogleSignInOptions?)

    @Throws(RemoteException::class)
    fun b(callbacks: r, options: GoogleSignInOptions?)
}

/** ISignInService over a binder: each call sends the callbacks' binder with its code (1 sign out, 2 revoke). */
class u(private val remote: IBinder) : t {
    override fun asBinder() = remote

    override fun a(callbacks: r, options: GoogleSignInOptions?) = call(1, callbacks)

    override fun b(callbacks: r, options: GoogleSignInOptions?) = call(2, callbacks)

    private fun call(code: Int, callbacks: r) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeStrongBinder(callbacks.asBinder())
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}
