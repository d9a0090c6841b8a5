/*
 * Reports a dismissed login as a failure.
 */
package flipboard.util

import flipboard.util.AccountHelper.LoginListener
import flipboard.util.AccountHelper.SignInMethod
import flipboard.util.AccountHelper.reportLoginFailure
import rx.functions.Action1

class LoginDismissHandler(private val listener: LoginListener) : Action1<Any> {

    override fun call(`object`: Any?) {
        // A null message signals dismissal to the listener; isSignIn false logs nav_from "signup".
        reportLoginFailure(listener, SignInMethod.flipboard, null, null, false)
    }
}
