package flipboard.fcm

import android.os.Handler
import android.os.Looper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import flipboard.app.CoreInitializer
import flipboard.notifications.NotificationPresenter
import flipboard.service.FlipboardManager
import flipboard.util.HelpLauncher

/**
 * Called when a notification is received from FCM API.
 */
class FlipboardFcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // Everything below runs later on the main thread, not inside this callback.
        Handler(Looper.getMainLooper()).post {
            // Initialize basic services in case the app is not running.
            CoreInitializer.initialize(this)

            val context = this
            val data = message.data
            // Messages the help launcher handles stop here and are neither published nor shown.
            if (!HelpLauncher.handleNotification(context, data)) {
                // Eligible users get the message via Briefing; others see it only if notifications
                // are allowed and not suppressed.
                if (FcmRegistrar.isEligibleUser(FlipboardManager.instance.currentUser())) {
                    // process the message in Briefing when user is anon
                    FcmRegistrar.registrationEvents.publish(MessageReceivedEvent(context, data))
                } else if (FcmRegistrar.isNotificationAllowed() && !FcmRegistrar.suppressNotifications) {
                    // process the message in Flipboard app
                    NotificationPresenter.show(context, FcmRegistrar.buildNotificationMessage(data))
                }
            }
        }
    }
}
