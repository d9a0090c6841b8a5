/*
 * Handles an FCM token refresh by clearing FcmRegistrar.fcmRegisteredWithFlap. It then either
 * publishes a TokenRefreshedEvent for eligible (push-enabled anonymous) users or calls
 * registerWithFlap for the current user. Clearing the flag first is what lets registerWithFlap
 * send the new token instead of skipping it as already registered. Finally it passes
 * instanceId.e() to HelpLauncher.updateToken.
 */
package flipboard.fcm

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import flipboard.service.FlipboardManager
import flipboard.util.HelpLauncher
import flipboard.util.Log

/**
 * Called when a token is created / updated / refreshed.
 */
class FlipboardFcmInstanceIDService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        val log = FcmRegistrar.log
        if (log.enabled) {
            val tag = if (log === Log.mainLog) Log.baseTag() else Log.baseTag() + ": " + log.name
            android.util.Log.d(tag, "Got a new token: " + FcmRegistrar.getFcmToken() +
                    ", user anonymous: " + FlipboardManager.instance.currentUser().isAnonymous)
        }

        // uncheck current token
        FcmRegistrar.fcmRegisteredWithFlap = false

        if (FcmRegistrar.isEligibleUser(FlipboardManager.instance.currentUser())) {
            if (log.enabled) {
                val tag = if (log === Log.mainLog) Log.baseTag() else Log.baseTag() + ": " + log.name
                android.util.Log.d(tag, "Sending token to Briefing")
            }
            // broadcast token to Briefing component
            FcmRegistrar.registrationEvents.publish(TokenRefreshedEvent(FcmRegistrar.getFcmToken()))
        } else {
            if (log.enabled) {
                val tag = if (log === Log.mainLog) Log.baseTag() else Log.baseTag() + ": " + log.name
                android.util.Log.d(tag, "Sending token to Flipboard")
            }
            FcmRegistrar.registerWithFlap(FlipboardManager.instance.currentUser())
        }

        // Runs in both branches above, after the event has been published or the flap registration
        // attempted.
        val context = FlipboardManager.instance.appContext
        val instanceId = FirebaseInstanceId.getInstance()
        HelpLauncher.updateToken(context, instanceId.e())
    }
}
