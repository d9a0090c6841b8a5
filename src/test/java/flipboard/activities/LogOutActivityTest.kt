/*
 * Signs a user in, waits for the config flag that ends the server session on sign-out, and starts
 * sign-out from a host activity whose recorded start intent builds LogOutActivity. After idling,
 * the test presses the positive button of the sign_out confirmation dialog fragment. The screen
 * must then return RESULT_OK and finish. The local user must become the anonymous one with id 0,
 * and the server must record a logout of user 1001 alone.
 */
package flipboard.activities

import android.app.Activity
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import flipboard.service.FlipboardManager
import flipboard.service.LoginCallback
import flipboard.service.ServerTest
import flipboard.toolbox.MessageListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import flipboard.service.signIn
import flipboard.service.await

@RunWith(RobolectricTestRunner::class)
class LogOutActivityTest : ServerTest() {
    @Test
    fun signOutAfterAConfirmEndsTheSessionAndLeavesTheAnonymousUser() {
        signIn("ann@example.com")
        await { flipboard.service.ConfigLoader.loadCurrentConfig().invalidateSessionWhenUserLogsOut }
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        manager.signOut(from)
        val activity = Robolectric.buildActivity(LogOutActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = activity.supportFragmentManager.findFragmentByTag("sign_out") as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        assertEquals("0", manager.user.userId)
        assertFalse(manager.user.isSignedIn)
        // The server logout is asynchronous, hence the wait before the exact list check.
        await { server.loggedOut.isNotEmpty() }
        assertEquals(listOf("1001"), server.loggedOut)
    }
}
