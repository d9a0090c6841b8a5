/*
 * Handles a flap login response for any sign-in method. A null or failed response is reported with
 * an error code. Otherwise it installs a new User built from the response and starts its sync.
 * Success reaches the listener only when FlapLoginObserver gets a sync result. At that point it
 * updates account state for sign-ins and reports info.hasToc as isSignIn.
 */
package flipboard.util

import flipboard.abtest.AbTestTracker
import flipboard.io.FavoritesRepository
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.SyncCallback
import flipboard.service.User
import flipboard.toolbox.MessageListener
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.util.AccountHelper.LoginListener
import flipboard.util.AccountHelper.SignInMethod
import flipboard.util.AccountHelper.onLoginSuccess
import flipboard.util.AccountHelper.reportLoginFailure
import rx.functions.Action1

/**
 * Handle the Flipboard specific parts of logging in.
 */
class FlapLoginHandler(private val listener: LoginListener, private val method: SignInMethod, private val isSignIn: Boolean) : Action1<Any> {

    internal inner class FlapLoginObserver<E, M, A>(private val info: UserInfo) : MessageListener {

        /**
         * Runs on any sync result and ignores the arguments.
         */
        override fun onSyncResult(e: Any, m: Any, a: Any?) {
            if (isSignIn) {
                FlipboardManager.updateAccountState()
            }
            // The credential is null, so no smart-lock data is logged.
            onLoginSuccess(listener, method, info.hasToc, null)
        }
    }

    override fun call(`object`: Any?) {
        val info = `object` as UserInfo?
        if (info == null) {
            // "empty_flap_response" becomes the error type that logSignInError records.
            reportLoginFailure(listener, method, "Unexpected null response from flap", "empty_flap_response", isSignIn)
            return
        }

        if (!info.success) {
            reportLoginFailure(listener, method, info.errormessage, info.errorcode.toString(), isSignIn)
            return
        }
        AbTestTracker.track(info.experiments)

        val flipboardManager = FlipboardManager.instance

        // observer to wrap up account creation
        val observer = FlapLoginObserver<Any, Any, Any>(info)

        // set the user var
        val userId = info.userid
        // A fresh User is built even when the id matches the current one.
        val user = User(userId)
        user.setServices(info.myServices, info.myReadLaterServices)
        flipboardManager.user = user

        // report success once the user has synced; listening first, so a quick sync is not missed
        flipboardManager.user.addSyncListener(SyncCallback(flipboardManager, observer))

        // start syncing the new user
        flipboardManager.user.refresh()

        // reload favorites
        FavoritesRepository.loadFavorites().subscribe(SubscriberAdapter<Any>())
    }
}
