// Stand-in for Play services' GoogleSignInApi (b) and GoogleSignInResult (d) under the names the
// sign-in internals call.
package com.google.android.gms.auth.api.signin

import android.content.Intent
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.e

/** GoogleSignInApi: sign-in intent, result from the answered intent, sign out, revoke access. */
interface b {
    fun a(apiClient: com.google.android.gms.common.api.d): Intent
    fun a(intent: Intent?): d
    fun b(apiClient: com.google.android.gms.common.api.d): e<Status>
    fun c(apiClient: com.google.android.gms.common.api.d): e<Status>
}

/** GoogleSignInResult */
class d(val status: Status, val signInAccount: GoogleSignInAccount?)
