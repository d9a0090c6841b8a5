package flipboard.util

import android.os.Bundle
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.core.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.service.LoginCallback
import flipboard.service.User
import flipboard.toolbox.MessageListener
import flipboard.toolbox.usage.UsageEvent
import rx.Observable

/**
 * Shared helpers for Flipboard sign-in and sign-up: maps services to sign-in methods, reports
 * results to a listener on the UI thread and logs analytics.
 */
object AccountHelper {

    enum class SignInMethod {
        flipboard,
        facebook,
        google,
        samsung,
        twitter
    }


    class UserCredential(
        /**
         * the email address used for login or signup
         */
        val email: String,
        /**
         * the user name (can be null)
         */
        val username: String?,
        /**
         * the password used for login or signup
         */
        val password: String,

        val alternateEmail: String?,
        internal val fromSmartLock: Boolean,
        internal val savedCredential: Boolean
    )

    /**
     * Both callbacks are delivered on the UI thread through onLoginSuccess and handleLoginFailure.
     */
    interface LoginListener {
        fun onLoginResult(method: SignInMethod, newUser: Boolean, userCredential: UserCredential?)

        /**
         * @param errorMessage the error message from the server or null if the user dismissed
         */
        fun onLoginError(errorMessage: String?)
    }

    /**
     * Entry point used by the handlers; it only delegates to handleLoginFailure.
     */
    fun reportLoginFailure(listener: LoginListener, method: SignInMethod, errorText: String?, errorCode: String?, isSignIn: Boolean) {
        handleLoginFailure(listener, method, errorText, errorCode, isSignIn)
    }

    /**
     * "googleplus" maps to google. No identifier maps to flipboard, and any unknown identifier
     * throws IllegalArgumentException.
     */
    fun signInMethodFor(serviceIdentifier: String): SignInMethod = when (serviceIdentifier) {
        "googleplus" -> SignInMethod.google
        "facebook" -> SignInMethod.facebook
        "twitter" -> SignInMethod.twitter
        "samsung" -> SignInMethod.samsung
        else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
    }

    /**
     * Delay the emission of events until any pending user state has been sent to the server.
     *
     * @param createObservable the events to delay until after the state is synced to the server
     * @return the same events but delayed
     */
    fun syncStateThen(createObservable: Observable<UserInfo>): Observable<UserInfo> {
        if (FlipboardManager.instance.user.isLoggedIn) {
            val user = FlipboardManager.instance.user
            // The gate always allows upsync and sets upsyncAllowed as a side effect whenever it is
            // asked.
            user.addUpsyncGate(object : User.UpsyncGate {
                override fun allowUpsync(): Boolean {
                    user.upsyncAllowed = true
                    return true
                }
            })
            // The pending state is taken and cleared before syncing, so it is sent only once even
            // if this is called again.
            val state = user.pendingUserState
            user.pendingUserState = null
            // The flatMap subscribes to createObservable once for each sync event. If the sync
            // emits nothing, no user info is emitted.
            return user.syncToServerEvents(state).doOnError(UpsyncErrorHandler).flatMap { createObservable }
        } else {
            return createObservable
        }
    }

    /**
     * Sends an email/password pair to flap and reports the result to the listener.
     */
    fun login(credential: UserCredential, listener: LoginListener) {
        val flipboardManager = FlipboardManager.instance

        // send the requests to flap using our account
        flipboardManager.flap.login(flipboardManager.user, credential.email, credential.password, LoginCallback(flipboardManager, object : MessageListener {
            override fun onSyncResult(manager: Any, loginMessage: Any, extra: Any?) {
                // Any other result, including null, is treated as a failure.
                if (loginMessage === FlipboardManager.LoginMessage.SUCCEEDED) {
                    // we logged in :)
                    FlipboardManager.updateAccountState()

                    // This path always counts as a sign-in, so it logs "logged_in".
                    onLoginSuccess(listener, SignInMethod.flipboard, true, credential)
                } else {
                    // we failed to login :(
                    val message: String?
                    message = if (loginMessage == null) {
                        FlipboardManager.instance.resources.getString(R.string.please_try_again_later)
                    } else {
                        when (loginMessage) {
                            FlipboardManager.LoginMessage.MAINTENANCE -> FlipboardManager.instance.resources.getString(R.string.under_construction_msg)
                            // The disabled-account text comes from the extra argument and may be
                            // null. A non-String extra throws ClassCastException.
                            FlipboardManager.LoginMessage.ACCOUNT_DISABLED -> extra as String?
                            FlipboardManager.LoginMessage.WRONG_CREDENTIALS -> FlipboardManager.instance.resources.getString(R.string.generic_unauthorized_err_msg)
                            FlipboardManager.LoginMessage.OFFLINE -> FlipboardManager.instance.resources.getString(R.string.fl_account_login_failed_offline_message)
                            else -> FlipboardManager.instance.resources.getString(R.string.please_try_again_later)
                        }
                    }
                    // No error code is logged for email/password login failures.
                    reportLoginFailure(listener, SignInMethod.flipboard, message, null, true)
                }
            }
        }))
    }

    fun handleLoginFailure(listener: LoginListener, method: SignInMethod, message: String?, errorCode: String?, isSignIn: Boolean) {
        // Logging runs on the calling thread. Only the listener callback is posted to the UI
        // thread.
        logSignInError(errorCode, method, isSignIn)
        FlipboardManager.instance.postOnMainThread { listener.onLoginError(message) }
    }

    fun onLoginSuccess(listener: LoginListener, method: SignInMethod, isSignIn: Boolean, userCredential: UserCredential?) {
        // pick which event we're logging
        val analyticsEventName = if (isSignIn) "logged_in" else "created_account"

        // log the analytics event
        val firebaseAnalytics = FlipboardManager.instance.getAnalytics()
        val bundle = Bundle()
        bundle.putString("method", method.name)
        // The smart_lock_usage_type parameter is added only for SmartLock credentials, so a null
        // credential logs just the method.
        if (userCredential != null && userCredential.fromSmartLock) {
            bundle.putString("smart_lock_usage_type", if (userCredential.savedCredential) "saved_credential" else "sign_in_hint")
        }
        firebaseAnalytics.logEvent(analyticsEventName, bundle)

        // A sign-in is an existing user; anything else made a new one.
        FlipboardManager.instance.postOnMainThread { listener.onLoginResult(method, !isSignIn, userCredential) }
    }


    /**
     * Complete onboarding: unless [finished] is set, log the activation (or store it for later when not logged in)
     * and add the first-run sections; then clear the pending setup state.
     */
    fun finishOnboarding(finished: Boolean, navFrom: String) {
        // When finished is true, activation logging and first-run sections are skipped, but the
        // pending state below is still cleared.
        if (!finished) {
            if (FlipboardManager.instance.user.isLoggedIn) {
                logActivation(navFrom)
            } else {
                // When logged out, this stores state 2 instead of logging. logActivation stores 3
                // once it runs.
                putIntPreference("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2)
            }
            FirstLaunchHelper.addFirstRunSections()
        }

        // setup is no longer pending
        FlipboardManager.updateAccountState()
        FlipboardManager.instance.pendingSetup = false

        // clear the flipit redirect flag
        FlipboardManager.sharedPreferences.edit().remove("key_playstore_flipit_redirect").apply()
    }

    fun logActivation(navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        putIntPreference("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
        val firebaseAnalytics = FlipboardManager.instance.getAnalytics()
        val bundle = Bundle()
        bundle.putString("source", navFrom)
        firebaseAnalytics.logEvent("activated", bundle)
        // The same activation is reported to three sinks: usage events, Firebase and Adjust.
        Adjust.trackEvent(AdjustEvent("YOUR_ADJUST_EVENT_TOKEN"))
    }

    /**
     * Has the user registered for an account or do they have pending account setup actions.
     *
     * @return whether account setup is needed
     */
    @JvmStatic
    fun needsAccountSetup(): Boolean {
        // True when not signed in. Otherwise this follows the pending-details pref, which defaults
        // to false when unset.
        if (FlipboardManager.instance.user.isSignedIn) {
            if (!FlipboardManager.sharedPreferences.getBoolean("pref_pending_account_details", false)) {
                return false
            }
        }
        return true
    }

    /** Whether the user has no account of the app's own. */
    fun isAnonymous() = FlipboardManager.instance.user.isAnonymous

    /**
     * Onboarding is over once step (such as "firstlaunch") is done: state 3, as after activation.
     */
    fun markCompleted(step: String) {
        putIntPreference("flipboard.app.PREF_KEY_ONBOARDING_STATE", 3)
    }

    fun logSignInError(errorMessage: String?, signInMethod: SignInMethod, isSignIn: Boolean) {
        // The error text goes in the type field and the sign-in method in target_id.
        UsageEvent.create(UsageEvent.EventAction.display_error, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, errorMessage).set(UsageEvent.CommonEventData.target_id, signInMethod).set(UsageEvent.CommonEventData.nav_from, if (isSignIn) "signin" else "signup").submit()
    }
}
