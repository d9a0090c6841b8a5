/*
 * Exercises sign-in, account creation and profile changes against the server from ServerTest,
 * reading the signed-in state from manager. submit opens the login screen from an opener, types
 * into its fields and clicks submit, then hands the result back to the opener so the callback
 * fills results. The profile tests edit an account signed in with signIn and check what the server
 * kept by signing in again.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import flipboard.app.R
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import flipboard.service.await
import flipboard.service.signIn

@RunWith(RobolectricTestRunner::class)
class AccountLoginActivityTest : ServerTest() {
    /**
     * Holds each result code and data pair the login callback received; a refused attempt leaves
     * it empty.
     */
    private val results = ArrayList<Pair<Int, Intent?>>()

    /** Opens the login screen as its callers do, fills it in and submits it; the opener hears the result. */
    private fun submit(email: String, password: String, name: String? = null): AccountLoginActivity {
        val opener = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // Request code 7 and a callback that records into results. The started intent is then read
        // from the opener's shadow, so the login screen is built exactly as the opener asked.
        AccountLoginActivity.startForLoginResult(opener, false, false, "test", 7, false) { code, data -> results.add(code to data) }
        val started = shadowOf(opener).nextStartedActivityForResult
        val login = Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
        if (name != null) {
            // The switch is clicked before the name is set, and createsAnAccount expects a new
            // user back.
            login.findViewById<View>(R.id.account_login_switch).performClick()
            login.findViewById<EditText>(R.id.account_login_name).setText(name)
        }
        login.findViewById<EditText>(R.id.account_login_email).setText(email)
        login.findViewById<EditText>(R.id.account_login_password).setText(password)
        val button = login.findViewById<View>(R.id.account_login_submit)
        button.performClick()
        // Waits until the login either finishes or enables its button again, the two ways a submit
        // ends here.
        await { login.isFinishing || button.isEnabled }
        // Robolectric does not pass a finished activity's result to its opener, so it is delivered
        // by hand with the login's code and intent.
        if (login.isFinishing) shadowOf(opener).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        return login
    }

    @Test
    fun signsInWithEmailAndPassword() {
        submit("ann@example.com", "secret")
        assertEquals(Activity.RESULT_OK, results.single().first)
        // The read defaults to true, so false shows the screen reported an existing account.
        assertFalse(results.single().second!!.getBooleanExtra(AccountLoginActivity.EXTRA_NEW_USER, true))
        assertEquals("1001", manager.user.userId)
        assertEquals("Ann Lee", manager.user.getAccount("flipboard")!!.name)
    }

    @Test
    fun createsAnAccount() {
        submit("cy.young@example.com", "secret7", "Cy Young")
        assertEquals(Activity.RESULT_OK, results.single().first)
        assertTrue(results.single().second!!.getBooleanExtra(AccountLoginActivity.EXTRA_NEW_USER, false))
        assertEquals("Cy Young", manager.user.getAccount("flipboard")!!.name)
        // The new account gets a user id other than the existing account's 1001.
        assertFalse(manager.user.userId == "1001")
    }

    @Test
    fun wrongPasswordIsRefused() {
        val login = submit("ann@example.com", "wrong")
        assertFalse(login.isFinishing)
        assertTrue(results.isEmpty())
        assertEquals(login.getString(R.string.generic_unauthorized_err_msg), ShadowToast.getTextOfLatestToast())
        assertFalse(manager.user.isSignedIn)
    }

    @Test
    fun disabledAccountIsToldSo() {
        val login = submit("old@example.com", "secret")
        assertFalse(login.isFinishing)
        // A disabled account shows the server's own message, unlike the generic text shown for a
        // wrong password.
        assertEquals("account disabled", ShadowToast.getTextOfLatestToast())
        assertFalse(manager.user.isSignedIn)
    }

    @Test
    fun profileEditIsSavedToTheServer() {
        signIn("ann@example.com")
        val edit = Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
        edit.findViewById<EditText>(R.id.update_account_name_edittext).setText("Ann Q. Lee")
        edit.findViewById<EditText>(R.id.update_account_edit_bio).setText("Reads about chips")
        edit.findViewById<View>(R.id.update_button).performClick()
        await { edit.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(edit).resultCode)
        // Signing in again reloads the account, so the asserts see what the server stored, not
        // what the edit screen set locally.
        signIn("ann@example.com")
        val account = manager.user.getAccount("flipboard")!!
        assertEquals("Ann Q. Lee", account.name)
        assertEquals("Reads about chips", account.getProfile().description)
    }

    @Test
    fun passwordChangeNeedsTheCurrentPasswordAndThenSignsInWithTheNewOne() {
        signIn("ann@example.com")
        val edit = Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
        edit.findViewById<View>(R.id.update_account_password).performClick()
        val page = Robolectric.buildActivity(GenericActivity::class.java, shadowOf(edit).nextStartedActivity).setup().get()
        val button = page.findViewById<View>(R.id.update_password_button)
        fun change(existing: String) {
            page.findViewById<EditText>(R.id.update_password_existing).setText(existing)
            page.findViewById<EditText>(R.id.update_password_new).setText("secret22")
            // The toast count is taken before the click, so await waits for a new toast rather
            // than one from an earlier attempt.
            val toasts = ShadowToast.shownToastCount()
            button.performClick()
            await { page.isFinishing || ShadowToast.shownToastCount() > toasts }
        }
        change("nope")
        assertEquals("the current password is not correct", ShadowToast.getTextOfLatestToast())
        assertFalse(page.isFinishing)
        change("secret")
        assertTrue(page.isFinishing)
        // Signing in with the new password shows that the server took the change.
        signIn("ann@example.com", "secret22")
    }

    @Test
    fun cancellingThePrivacyConfirmPutsTheSwitchBack() {
        signIn("ann@example.com")
        val edit = Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
        val switch = UpdateAccountActivity.getPrivateSwitch(edit)
        // Toggling opens a confirm dialog, and cancelling it must leave both the switch and
        // privateProfile off.
        switch.toggle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(switch.isChecked)
        assertFalse(manager.user.privateProfile)
    }

    @Test
    fun aFailedPrivacyChangePutsTheSwitchBackAndSaysSo() {
        signIn("ann@example.com")
        val edit = Robolectric.buildActivity(UpdateAccountActivity::class.java).setup().get()
        val switch = UpdateAccountActivity.getPrivateSwitch(edit)
        switch.toggle()
        // Stopping the server before confirming makes the privacy request fail, which must undo
        // the toggle and show the generic error.
        server.stop()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { ShadowToast.getTextOfLatestToast() == edit.getString(R.string.generic_social_error_message_generic) }
        assertFalse(switch.isChecked)
        assertFalse(manager.user.privateProfile)
    }
}
