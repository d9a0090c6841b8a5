package flipboard.service.external

import flipboard.util.AccountHelper

/**
 * Told how a Google sign-in ended.
 */
interface GoogleLoginCallback {
    fun onFailure(serverMessage: String?, userDisplayMessage: String?, viewAction: String?)

    fun onSignInCancelled(signInMethod: AccountHelper.SignInMethod)

    /** The account and the tokens the server signs the user in with. */
    fun onAuthorized(accountName: String?, serverAuthCode: String?, idToken: String?, yoyoKey: String?)
}
