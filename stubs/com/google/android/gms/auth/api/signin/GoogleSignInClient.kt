package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.os.Looper
import com.google.android.gms.auth.api.signin.internal.g
import com.google.android.gms.auth.api.signin.internal.h
import com.google.android.gms.common.api.d
import com.google.android.gms.tasks.Task
import java.util.UUID

/**
 * Stand-in for Play services' Google sign-in: the device has one Google account, signed in, so a
 * silent sign-in answers with it at once, with fresh tokens. The sign-in intent comes from the
 * sign-in API (internal.g) on a client of the sign-in service.
 */
class GoogleSignInClient internal constructor(context: Context, private val options: GoogleSignInOptions) {
    private val apiClient = d(context, h(context, Looper.getMainLooper(), com.google.android.gms.common.internal.g(emptySet()), options, null, null))

    val signInIntent: Intent get() = g().a(apiClient)

    fun silentSignIn(): Task<GoogleSignInAccount> = Task.forResult(deviceAccount(options))

    companion object {
        const val DEVICE_ACCOUNT = "device.user@example.com"

        internal fun deviceAccount(options: GoogleSignInOptions) = GoogleSignInAccount(
                if (options.email) DEVICE_ACCOUNT else null, "id-" + UUID.randomUUID(), "code-" + UUID.randomUUID())
    }
}
