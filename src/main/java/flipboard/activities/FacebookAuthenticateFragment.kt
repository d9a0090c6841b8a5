/*
 * Exchanges the current Facebook access token for a sign-in with the app's server and passes a
 * successful reply to the hosting ServiceLoginActivity; any failure shows an alert instead.
 * Sign-in starts by itself only on a fresh creation whose arguments set openNewSessionOnCreate.
 */
package flipboard.activities

import android.os.Bundle
import android.support.v4.app.Fragment
import com.facebook.AccessToken
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.LoginDialogHelper
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo

/**
 * Signs the user in to Facebook with the Facebook app's session and hands the reply to the
 * hosting ServiceLoginActivity, which adds the account.
 */
class FacebookAuthenticateFragment : Fragment() {
    enum class FragmentAction { ADD_TO_EXISTING_ACCOUNT }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skipped after a restore, so a recreated fragment does not sign in a second time.
        if (savedInstanceState == null && arguments?.getBoolean("openNewSessionOnCreate") == true) {
            signIn()
        }
    }

    private fun signIn() {
        // The host must be a ServiceLoginActivity; with any other host this cast throws.
        val activity = activity as ServiceLoginActivity
        val token = AccessToken.getCurrentAccessToken()
        // With no current token there is nothing to send, so the host screen closes.
        if (token == null) {
            activity.finish()
            return
        }
        FlipboardManager.instance.flapClient.api.loginServiceWithToken("facebook", token.token, null)
                .subscribeOnIo().observeOnMainThread().subscribe({ info ->
                    if (info.success) {
                        activity.handleLoginSuccess(info)
                    } else {
                        // When the server refuses, its own error message is shown; when the
                        // request itself fails, the generic message is shown.
                        LoginDialogHelper.showAlert(activity, getString(R.string.generic_login_err_title), info.errormessage, true)
                    }
                }, {
                    LoginDialogHelper.showAlert(activity, getString(R.string.generic_login_err_title), getString(R.string.generic_login_err_msg), true)
                })
    }
}
