/*
 * Handles the response to an account-creation request. A null or unsuccessful UserInfo is reported
 * as a signup failure. Otherwise it records the experiments, switches the current user when the
 * returned id differs, copies services and magazines onto that user, reports success and then
 * posts an account-created message.
 */
package flipboard.util

import flipboard.abtest.AbTestTracker
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.service.post
import flipboard.util.AccountHelper.LoginListener
import flipboard.util.AccountHelper.SignInMethod
import flipboard.util.AccountHelper.UserCredential
import flipboard.util.AccountHelper.onLoginSuccess
import flipboard.util.AccountHelper.reportLoginFailure
import rx.functions.Action1

/**
 * Handles the flap response for creating a Flipboard account.
 */
class CreateAccountHandler(private val listener: LoginListener, private val email: String, private val password: String, private val alternateEmail: String?) : Action1<Any> {
    /**
     * Never assigned, so the success credential always carries a null username.
     */
    private val username: String? = null

    override fun call(`object`: Any?) {
        val info = `object` as UserInfo?
        if (info == null) {
            reportLoginFailure(listener, SignInMethod.flipboard, "Unexpected null response from flap", null, false)
            return
        }

        if (!info.success) {
            reportLoginFailure(listener, SignInMethod.flipboard, info.errormessage, null, false)
            return
        }
        AbTestTracker.track(info.experiments)

        // Prefers the nested userInfo when the response has one, and otherwise reads the top-level
        // fields.
        val signInInfo = if (info.userInfo != null) info.userInfo else info
        val userId = signInInfo!!.userid
        var user = FlipboardManager.instance.user
        if (userId != user.userId) {
            // the user changed
            FlipboardManager.instance.changeUser(User(userId))
            // Here user still refers to the previous user, so that account is the one cleared; the
            // next line picks up the new user.
            user.clearAccount()
            user = FlipboardManager.instance.user
        }
        user.setServices(signInInfo.myServices, signInInfo.myReadLaterServices)
        user.setMagazines(signInInfo.magazines)

        // hasToc is passed as isSignIn. When it is true, "logged_in" is logged and newUser is
        // false. A supplied alternateEmail sets fromSmartLock, which with savedCredential false
        // logs "sign_in_hint".
        onLoginSuccess(listener, SignInMethod.flipboard, info.hasToc, UserCredential(email, username, password, alternateEmail, alternateEmail != null, false))

        FlipboardManager.instance.sectionsAndAccountMessages.post(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_CREATED, user)
    }
}
