/*
 * Handles the response to an account update. On success it copies the returned services,
 * read-later services and magazines onto the current user, reports SUCCEEDED to the listener and
 * posts FLIPBOARD_ACCOUNT_UPDATED with the user. On failure it logs the failure and reports it to
 * the listener.
 */
package flipboard.service

import flipboard.model.UserInfo
import flipboard.toolbox.MessageListener
import flipboard.util.Log

class UpdateAccountCallback(private val manager: FlipboardManager, private val listener: MessageListener) : Flap.LoginResponseCallback() {

    override fun onSuccess(response: Any) {
        val userInfo = response as UserInfo
        manager.user.setServices(userInfo.myServices, userInfo.myReadLaterServices)
        manager.user.setMagazines(userInfo.magazines)
        listener.onSyncResult(manager, FlipboardManager.UpdateAccountMessage.SUCCEEDED, null)
        manager.messageBus.post(FlipboardManager.SectionsAndAccountMessage .FLIPBOARD_ACCOUNT_UPDATED, manager.user)
    }

    override fun onFailure(errorResponse: Int, failure: Int, message: String?) {
        Log.mainLog.warn("failure [%s]: %s", failure, message)
        // An errorResponse of 0 reports FAILED_WITH_MESSAGE, and any other value reports FAILED;
        // both pass the message along.
        if (errorResponse == 0) {
            listener.onSyncResult(manager, FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE, message)
        } else {
            listener.onSyncResult(manager, FlipboardManager.UpdateAccountMessage.FAILED, message)
        }
    }
}
