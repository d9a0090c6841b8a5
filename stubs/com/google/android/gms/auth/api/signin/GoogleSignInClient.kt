package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.tasks.Task
import java.util.UUID

/**
 * Stand-in for Play services' Google sign-in: the device has one Google account, signed in, so a
 * silent sign-in answers with it at once, with fresh tokens.
 */
class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent get() = Intent(ACTION_SIGN_IN)

    fun silentSignIn(): Task<GoogleSignInAccount> = Task.forResult(deviceAccount(options))

    companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
        const val DEVICE_ACCOUNT = "device.user@example.com"

        internal fun deviceAccount(options: GoogleSignInOptions) = GoogleSignInAccount(
                if (options.email) DEVICE_ACCOUNT else null, "id-" + UUID.randomUUID(), "code-" + UUID.randomUUID())
    }
}
