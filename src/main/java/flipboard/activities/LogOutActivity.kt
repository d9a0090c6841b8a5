/*
 * Shows a sign-out confirmation dialog and reports the choice as this activity's result.
 * Confirming sets RESULT_OK and may ask the server to end the session. It then clears the login
 * state, runs the sign-out handling, finishes the activity, resets and restarts the manager and
 * publishes that the terms are no longer accepted. Cancelling only finishes the activity.
 */
package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.DialogFragment
import flipboard.core.R
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.terms.TermsAcceptance
import flipboard.terms.TermsOfUse
import flipboard.toolbox.Format
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.util.AccountErrorHelper

/**
 * An activity that asks the user to confirm signing out.
 */
open class LogOutActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set up front so that any exit other than the positive button reports cancellation to the
        // caller.
        setResult(RESULT_CANCELED)
        val dialog = DialogBuilder()
        dialog.title = Format.format(getString(R.string.confirm_sign_out_title_format), "Flipboard")
        dialog.setPositiveButton(R.string.sign_out)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setMessage(R.string.confirm_sign_out_msg_flipboard)
        dialog.listener = object : ActionDialog() {
            override fun onPositiveClick(dialogFragment: DialogFragment) {
                setResult(Activity.RESULT_OK)
                dialogFragment.dismiss()

                val manager = FlipboardManager.instance
                val activity = this@LogOutActivity
                // The server logout is sent only when the config asks for session invalidation and
                // the user id is not "0". It is subscribed on the IO scheduler with a
                // SubscriberAdapter, so nothing here waits for it.
                if (ConfigHolder.getConfig().invalidateSessionWhenUserLogsOut && manager.user.userId != "0") {
                    val client = manager.flapClient.client
                    client.logout()
                            .subscribeOnIo()
                            .subscribe(SubscriberAdapter<Any>())
                }
                // Login state is cleared before handleSignOut reads the user, and the activity
                // finishes before resetUser and restart run.
                FlipboardManager.clearLoginState()
                val user: User = FlipboardManager.instance.user
                AccountErrorHelper.handleSignOut(user, FlipboardManager.instance.appContext, "flipboard", true)
                if (activity != null) {
                    activity.finish()
                }

                manager.resetUser()
                manager.restart()

                TermsOfUse.listeners.publish(TermsAcceptance(false))
            }

            override fun onNegativeClick(dialogFragment: DialogFragment) {
                super.onNegativeClick(dialogFragment)
                finish()
            }
        }
        dialog.show(supportFragmentManager, "sign_out")
    }

    override val pageName: String
        get() = "logout"
}
