/*
 * Receives the account update result and casts the message to UpdateAccountMessage. It then passes
 * the message and its payload to UpdateResultRunnable on the activity's UI thread.
 */
package flipboard.activities

import flipboard.gui.dialog.ProgressDialog
import flipboard.service.FlipboardManager
import flipboard.toolbox.MessageListener

internal class UpdateObserver<E, M, A>(
    val activity: UpdateAccountActivity,
    val username: String,
    val name: String,
    val description: String,
    val avatarUrl: String,
    val progressDialog: ProgressDialog
) : MessageListener {
    override fun onSyncResult(source: Any, message: Any, payload: Any?) {
        val result = message as FlipboardManager.UpdateAccountMessage?
        activity.runOnUiThread(UpdateResultRunnable(this, result, payload))
    }
}
