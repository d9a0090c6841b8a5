package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.auth.api.signin.internal.g
import com.google.android.gms.tasks.Task

/**
 * Stand-in for Play services' Google sign-in entry point.
 */
object GoogleSignIn {
    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(activity, options)

    /** The account the answered sign-in intent holds, read by the sign-in API (internal.g). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
            g().a(data).let { r -> r.signInAccount?.let { Task.forResult(it) } ?: Task.forException(Exception("Sign-in failed: ${r.status.statusCode}")) }
}
