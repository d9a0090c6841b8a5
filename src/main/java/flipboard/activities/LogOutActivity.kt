package flipboard.activities

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.DialogFragment
import flipboard.core.R
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.AlertDialogListener
import flipboard.service.ConfigService
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.terms.TermsAcceptance
import flipboard.terms.TermsOfUse
import flipboard.toolbox.Format
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.util.AccountErrorHelper
import flipboard.util.ItemActions

/**
 * An activity that asks the user to confirm signing out.
 */
open class LogOutActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to cancelled, so leaving without pressing sign out reports RESULT_CANCELED.
        // Only the positive button sets RESULT_OK.
        setResult(RESULT_CANCELED)
        val dialog = AlertDialogFragment()
        dialog.title = Format.format(getString(R.string.confirm_sign_out_title_format), "Flipboard")
        dialog.setPositiveButton(R.string.sign_out)
        dialog.setNegativeButton(R.string.cancel_button)
        dialog.setMessage(R.string.confirm_sign_out_msg_flipboard)
        dialog.listener = object : AlertDialogListener() {
            override fun onPositiveClicked(dialogFragment: DialogFragment) {
                setResult(Activity.RESULT_OK)
                dialogFragment.dismiss()

                val manager = FlipboardManager.getInstance()
                val activity = this@LogOutActivity
                // The server logout only runs if config enables it and the uid is not "0". It is
                // not awaited, so local sign-out continues whatever its result.
                if (ConfigService.getConfig().invalidateSessionWhenUserLogsOut && manager.user.uid != "0") {
                    val client = manager.flapClient.client
                    client.logout()
                            .subscribeOnIo()
                            .subscribe(SubscriberAdapter<Any>())
                }
                // Local state is cleared and the sign-out handled before the user is reset and the
                // manager restarted.
                FlipboardManager.clearLoginState()
                val user: User = ItemActions.getManager().user
                AccountErrorHelper.handleSignOut(user, ItemActions.getManager().appContext, "flipboard", true)
                if (activity != null) {
                    activity.finish()
                }

                manager.resetUser()
                manager.restart()

                val termsOfUse = TermsOfUse.get()
                // Posts a not-accepted terms state after sign-out.
                termsOfUse.post(TermsAcceptance(false))
            }

            override fun onNegativeClicked(dialogFragment: DialogFragment) {
                super.onNegativeClicked(dialogFragment)
                finish()
            }
        }
        dialog.show(supportFragmentManager, "sign_out")
    }

    override fun getScreenName(): String {
        return "logout"
    }
}
