package com.google.android.gms.auth.api.signin.internal

import android.content.Context
import android.content.Intent
import android.os.Parcel
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.Status
import com.google.android.gms.internal.b.x

/**
 * Stand-in for Play services' sign-in service and its sign-in screen: the device has one Google
 * account; answering a sign-in intent signs the app in with it and stores it, and signing out or
 * revoking access forgets it. It tells the callbacks over their binder, as the service in another
 * process does.
 */
class SignInService private constructor() : x("com.google.android.gms.auth.api.signin.internal.ISignInService"), t {
    /** The account the app is signed in with. */
    var account: GoogleSignInAccount? = null
        private set

    /** The sign-in screen: the user picks the device's account for the options the intent asks. */
    fun answer(context: Context, signIn: Intent): Intent {
        val options = GoogleSignInOptions.fromJson(signIn.getStringExtra(i.OPTIONS)!!)
        val picked = GoogleSignInClient.deviceAccount(options)
        o.a(context).a(options, picked)
        account = picked
        return Intent().putExtra(i.ACCOUNT, picked)
    }

    override fun a(callbacks: r, options: GoogleSignInOptions?) {
        account = null
        tell(callbacks, 102)
    }

    override fun b(callbacks: r, options: GoogleSignInOptions?) {
        account = null
        tell(callbacks, 103)
    }

    override fun a(code: Int, data: Parcel, reply: Parcel?): Boolean {
        val callbacks = data.readStrongBinder().queryLocalInterface("com.google.android.gms.auth.api.signin.internal.ISignInCallbacks") as r
        when (code) {
            1 -> a(callbacks, null)
            2 -> b(callbacks, null)
            else -> return false
        }
        reply?.writeNoException()
        return true
    }

    private fun tell(callbacks: r, code: Int) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInt(1)
            Status(0).writeToParcel(data, 0)
            callbacks.asBinder().transact(code, data, reply, 0)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    companion object {
        @JvmField
        val INSTANCE = SignInService()

        /** The service's binder for its start action. */
        fun bind(action: String) = if (action == "com.google.android.gms.auth.api.signin.service.START") INSTANCE else null
    }
}
