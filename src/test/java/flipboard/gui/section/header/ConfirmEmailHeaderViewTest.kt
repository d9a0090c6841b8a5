/*
 * Exercises the confirm-email header on the signed-in user's own profile with a valid new address,
 * an invalid one and one another account holds, and checks the delay before the header appears.
 * Each test opens the profile through SectionLauncher, waits for the section to load, and reads
 * the header as the first child of the header container. Confirming types into the header's field
 * and taps its button. Results arrive as dialog fragments found by tag. The server's copy of the
 * user info is read directly to see whether the email changed.
 */
package flipboard.gui.section.header

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedSectionLink
import flipboard.service.LoginCallback
import flipboard.service.ServerTest
import flipboard.toolbox.MessageListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import flipboard.service.await
import flipboard.service.signIn

@RunWith(RobolectricTestRunner::class)
class ConfirmEmailHeaderViewTest : ServerTest() {
    private lateinit var activity: SectionActivity

    /** Signs in as Ann and opens her own profile, which the header tops once it is due. */
    private fun openOwnProfile() {
        signIn("ann@example.com")
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forSectionLink(FeedSectionLink().apply { remoteid = "flipboard/user/1001"; feedType = "profile"; service = "flipboard" }).launch(from, "test")
        activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // A lastUpdateTime above zero shows the section has loaded, and idling the main looper
        // afterwards runs the UI work posted by that load.
        await { activity.getSection()!!.lastUpdateTime > 0 }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The nullable cast gives null when the container has no child, which the delay test relies
     * on, while a child of another type would throw.
     */
    private fun header() = activity.findViewById<ViewGroup>(R.id.section_main_header).getChildAt(0) as ConfirmEmailHeaderView?

    private fun confirm(email: String) {
        header()!!.findViewById<EditText>(R.id.confirm_email_user_email).setText(email)
        header()!!.findViewById<TextView>(R.id.confirm_email_confirm_button).performClick()
    }

    private fun dialog(tag: String): AlertDialog {
        // Dialog fragments are added later, so this waits until the tag is present before reading
        // its dialog.
        await { activity.supportFragmentManager.findFragmentByTag(tag) != null }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun serverEmail() = URL(server.baseUrl() + "/v1/flipboard/userInfo?userid=1001").readText()

    @Test
    fun newEmailIsConfirmedAndTheMailAppOffered() {
        openOwnProfile()
        assertEquals("ann@example.com", header()!!.findViewById<EditText>(R.id.confirm_email_user_email).text.toString())
        confirm("ann.lee@example.com")
        val sent = dialog("confirm_success_dialog")
        assertEquals("We sent a confirmation link to ann.lee@example.com.", sent.message())
        // The local account's email changes only after the confirm completes, so the test waits
        // for it rather than checking at once.
        await { manager.user.getAccount("flipboard")!!.email == "ann.lee@example.com" }
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The mail app is offered through an intent whose selector carries the app-email category.
        assertTrue(shadowOf(activity).nextStartedActivity.selector.hasCategory(Intent.CATEGORY_APP_EMAIL))
    }

    @Test
    fun invalidEmailIsRefusedWithoutAsking() {
        openOwnProfile()
        confirm("ann.example.com")
        assertEquals("Enter a valid email address.", dialog("error_dialog").message())
        // The refusal leaves no success dialog, and the server still holds the old email.
        assertNull(activity.supportFragmentManager.findFragmentByTag("confirm_success_dialog"))
        assertTrue(serverEmail().contains("ann@example.com"))
    }

    @Test
    fun anotherAccountsEmailShowsTheServersMessage() {
        openOwnProfile()
        confirm("bo@example.com")
        // Here the error dialog shows the message text the server sent.
        assertEquals("another account has this email", dialog("error_dialog").message())
        assertTrue(serverEmail().contains("ann@example.com"))
    }

    @Test
    fun headerWaitsForTheDelayUnlessBypassed() {
        val app = RuntimeEnvironment.getApplication()
        // Setting the install time to now keeps the header hidden, because it is due only after a
        // delay from install. bypassConfirmEmailPrompt then makes it appear without that wait.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).firstInstallTime = System.currentTimeMillis()
        openOwnProfile()
        assertNull(header())
        ConfirmEmailHeaderView.bypassConfirmEmailPrompt()
        await { header() != null }
    }
}
