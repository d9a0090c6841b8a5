/*
 * Carries out a privacy change the user has confirmed. It sends the new setting to the server, and
 * on a successful reply it copies the returned flag into the user and saves it. A failed reply or
 * a request error instead flips the switch back and shows a generic error. That flip restores the
 * stored value, so onPrivacyChanged returns without opening another dialog.
 */
package flipboard.activities

import android.content.DialogInterface
import flipboard.app.R
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.createObservable
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo

internal class PrivacyConfirmListener(
        private val activity: UpdateAccountActivity,
        private val titleId: Int,
        private val messageId: Int,
        private val buttonTextId: Int,
        private val checked: Boolean
) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, which: Int) {
        // The request runs on the IO scheduler and its result is handled on the main thread; the
        // switch already shows the new state while it is pending.
        FlipboardManager.instance.flapClient.api.updateUserProfilePrivacy(checked)
                .createObservable().subscribeOnIo().observeOnMainThread().subscribe(object : SubscriberAdapter<UserInfo>() {
                    override fun onNext(userInfo: UserInfo) {
                        if (userInfo.success) {
                            // The saved value is the flag the server returns, not the one that was
                            // requested.
                            FlipboardManager.instance.user.privateProfile = userInfo.privateProfile
                            FlipboardManager.instance.user.save()
                        } else {
                            showPrivacyError()
                        }
                    }

                    override fun onError(e: Throwable) = showPrivacyError()

                    private fun showPrivacyError() {
                        UpdateAccountActivity.getPrivateSwitch(activity).toggle()
                        activity.getNotifier().showError(activity.getString(R.string.generic_social_error_message_generic))
                    }
                })
    }
}
