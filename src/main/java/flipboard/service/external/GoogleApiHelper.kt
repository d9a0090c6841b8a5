/*
 * Builds a Google sign-in client that asks for the email and one scope. signIn tries a silent
 * sign-in first and otherwise launches the account chooser under requestCode. The host activity
 * must pass its activity results to handleActivityResult, which ignores any other request code. A
 * signed-in account from either path goes through authorized; a cancel or failure goes to the
 * callback's other two methods.
 */
package flipboard.service.external

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Scope
import flipboard.core.R
import flipboard.util.AccountHelper

/**
 * Signs in with a Google account for the access scope asks for; callback hears the account's
 * tokens.
 */
class GoogleApiHelper(activity: Activity, scope: AuthScope, private val requestCode: Int, private val callback: GoogleLoginCallback) {
    /**
     * Each value carries the OAuth scope string put into the sign-in options; each helper requests
     * exactly one.
     */
    enum class AuthScope(val uri: String) {
        GooglePlus("https://www.googleapis.com/auth/plus.login"),
        YouTube("https://www.googleapis.com/auth/youtube")
    }

    private val client = GoogleSignIn.getClient(activity, GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail().requestScopes(Scope(scope.uri)).build())

    /**
     * Signs in with the account the device is signed in with when it can, else asks the user to
     * choose one.
     */
    fun signIn(activity: Activity) {
        client.silentSignIn().addOnCompleteListener { task ->
            val account = task.result
            // If the silent sign-in fails or gives no account, the chooser opens, and its answer
            // arrives later through handleActivityResult.
            if (task.isSuccessful && account != null) authorized(account) else activity.startActivityForResult(client.signInIntent, requestCode)
        }
    }

    fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results under other request codes belong to other handlers, so one activity can host
        // several.
        if (requestCode != this.requestCode) return
        // Any result other than OK, such as the user backing out of the chooser, is reported as a
        // cancel and not as a failure.
        if (resultCode != Activity.RESULT_OK) {
            callback.onSignInCancelled(AccountHelper.SignInMethod.google)
            return
        }
        GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener { task ->
            val account = task.result
            if (task.isSuccessful && account != null) {
                authorized(account)
            } else {
                // The library's message goes first as the server message, with a generic localized
                // message for the user and no view action.
                callback.onFailure(task.exception?.message, activity.getString(R.string.generic_login_err_msg), null)
            }
        }
    }

    /**
     * The fourth argument is always null on this path.
     */
    private fun authorized(account: GoogleSignInAccount) = callback.onAuthorized(account.email, account.serverAuthCode, account.idToken, null)

    companion object {
        // Only SUCCESS counts, so any other availability result, such as Play Services needing an
        // update, reads as unavailable.
        @JvmStatic
        fun isGooglePlayServicesAvailable(context: Context) =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
    }
}
