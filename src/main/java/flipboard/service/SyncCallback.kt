/*
 * Listens to user sync messages. Once a sync ends in either failure or success, it tells the
 * listener login SUCCEEDED and posts FLIPBOARD_ACCOUNT_LOGGED_IN on the manager's message bus;
 * other messages are ignored.
 */
package flipboard.service

import flipboard.toolbox.MessageListener

class SyncCallback(private val manager: FlipboardManager, private val listener: MessageListener) : MessageListener {

    override fun onSyncResult(source: Any, taskCode: Any, userObject: Any?) {
        val message = taskCode as User.Message
        if (message == User.Message.SYNC_FAILED || message == User.Message.SYNC_SUCCEEDED) {
            listener.onSyncResult(manager, FlipboardManager.LoginMessage.SUCCEEDED, null)
            manager.messageBus.post(FlipboardManager.SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
        }
    }
}
