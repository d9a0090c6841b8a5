/*
 * Turns an error emitted during login into a reported login failure.
 */
package flipboard.util

import flipboard.util.AccountHelper.LoginListener
import flipboard.util.AccountHelper.SignInMethod
import flipboard.util.AccountHelper.reportLoginFailure
import rx.functions.Action1

class LoginErrorHandler(private val listener: LoginListener, private val method: SignInMethod, private val isSignIn: Boolean) : Action1<Any> {

    override fun call(`object`: Any?) {
        val throwable = `object` as Throwable
        // The throwable's message is both shown to the listener and logged as the error type.
        reportLoginFailure(listener, method, throwable.message, throwable.message, isSignIn)
    }
}
