/*
 * Each legacy login screen must start AccountLoginActivity for result with request code 9946, then
 * pass that result on and finish. The pairs hold the expected login-only flag. Reading the flag
 * with the opposite default makes a missing extra fail. receiveResult delivers RESULT_OK as the
 * login screen would.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginForwardersTest {
    /** Each old screen opens the login screen (sign-in only for the account selection) and ends with its result. */
    @Test
    fun oldLoginScreensForwardToTheLoginScreenAndEchoItsResult() {
        listOf(AccountSelectionActivity::class.java to true, CreateAccountActivity::class.java to false).forEach { (type, loginOnly) ->
            val activity = Robolectric.buildActivity(type, Intent().putExtra("extra_nav_from", "test")).setup().get()
            val login = shadowOf(activity).nextStartedActivityForResult
            assertEquals(AccountLoginActivity::class.java.name, login.intent.component!!.className)
            assertEquals(9946, login.requestCode)
            assertEquals(loginOnly, login.intent.getBooleanExtra(AccountLoginActivity.EXTRA_LOGIN_ONLY, !loginOnly))
            // The forwarder must copy this result code as its own before finishing.
            shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent())
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            assertTrue(activity.isFinishing)
        }
    }
}
