package flipboard.service

import flipboard.toolbox.MessageListener

class LoginSyncCallback(private val loginCallback: LoginCallback) : MessageListener {

    // Login is reported as done once the user's sync has finished, whether it failed or succeeded.
    override fun onSyncResult(source: Any, taskCode: Any, userObject: Any?) {
        // taskCode must be a User.Message. Any other type throws ClassCastException.
        val message = taskCode as User.Message
        if (message == User.Message.SYNC_FAILED || message == User.Message.SYNC_SUCCEEDED) {
            loginCallback.listener.onSyncResult(loginCallback.manager, FlipboardManager.LoginMessage.SUCCEEDED, null)
            loginCallback.manager.messageBus.post(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
        }
    }
}
