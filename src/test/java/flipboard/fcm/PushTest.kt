/*
 * Runs the FCM services under Robolectric against the ServerTest server. The tests cover a
 * received message posted as a notification, suppression through FcmRegistrar's flag, and token
 * registration on refresh, on sign-in and on account creation. push builds the messaging service
 * and idles the main looper before each assertion. FcmRegistrar's suppressNotifications and
 * fcmRegisteredWithFlap are shared static state, so the tests reset or await them before reading
 * server.notificationTokens.
 */
package flipboard.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import flipboard.activities.AccountLoginActivity
import flipboard.app.R
import flipboard.service.ServerTest
import flipboard.service.await
import flipboard.service.signIn
import flipboard.service.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest : ServerTest() {
    /**
     * This is a getter, so each read fetches the current list from the shadow notification manager
     * rather than an earlier snapshot.
     */
    private val notifications get() = shadowOf(manager.appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun push(data: Map<String, String>) {
        Robolectric.buildService(FlipboardFcmMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
        // Runs whatever the service posted to the main looper, so callers see its notifications
        // before they assert.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pushedMessageIsPostedAsANotification() {
        push(mapOf("uid" to "m1", "title" to "Science weekly", "alert" to "Five new stories"))
        // single fails unless exactly one notification was posted.
        val notification = notifications.single()
        assertEquals("Science weekly", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Five new stories", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun noNotificationWhileSuppressed() {
        // The flag is static and outlives this test, so the finally below restores it even if push
        // throws.
        FcmRegistrar.suppressNotifications = true
        try {
            push(mapOf("uid" to "m2", "title" to "Science weekly", "alert" to "Five new stories"))
        } finally {
            FcmRegistrar.suppressNotifications = false
        }
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun refreshedTokenIsRegisteredOnce() {
        signIn("ann@example.com")
        // signing in registered the token already: only the refresh's registration counts here
        waitFor { FcmRegistrar.fcmRegisteredWithFlap }
        // Without clearing, the sign-in's entry would stay in the list and the equality at the end
        // would fail.
        server.notificationTokens.clear()
        Robolectric.buildService(FlipboardFcmInstanceIDService::class.java).create().get().onTokenRefresh()
        waitFor { FcmRegistrar.fcmRegisteredWithFlap }
        // registered already: asking again sends nothing
        FcmRegistrar.registerCurrentUser()
        assertEquals(listOf("1001 " + FirebaseInstanceId.getInstance().e()), server.notificationTokens)
    }

    /** Signing in registers the new user's token; the user signed in before no longer has it. */
    @Test
    fun tokenMovesWithTheUser() {
        val token = FirebaseInstanceId.getInstance().e()
        signIn("bo@example.com")
        waitFor { FcmRegistrar.fcmRegisteredWithFlap }
        assertEquals(listOf("1003 $token"), server.notificationTokens)
        signIn("dan@example.com")
        // Polled until the list equals exactly one entry, which passes only once the earlier
        // user's entry is gone as well as the new one added.
        await { server.notificationTokens == listOf("1005 $token") }
    }

    /** Making an account on the login screen registers the new user's token at once. */
    @Test
    fun accountCreationRegistersTheNewUsersToken() {
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.account_login_switch).performClick()
        login.findViewById<EditText>(R.id.account_login_name).setText("Rui Tanaka")
        login.findViewById<EditText>(R.id.account_login_email).setText("rui.tanaka@harbour.example")
        login.findViewById<EditText>(R.id.account_login_password).setText("moorings7")
        login.findViewById<View>(R.id.account_login_submit).performClick()
        // The expected entry is built from the new user's id, which is read only after isLoggedIn
        // holds, so the check waits for both the login and the registration.
        await { manager.user.isLoggedIn && server.notificationTokens == listOf("${manager.user.userId} ${FirebaseInstanceId.getInstance().e()}") }
    }
}
