/*
 * Applies an account update result on the UI thread. On SUCCEEDED it copies the submitted values
 * into the local account, dismisses the progress dialog and broadcasts the new name and avatar. It
 * then returns that same intent as the activity result and closes the screen. Any other message,
 * null included, dismisses the dialog and shows a single error.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import flipboard.app.R
import flipboard.service.FlipboardManager

internal class UpdateResultRunnable(
        private val observer: UpdateObserver<*, *, *>,
    private val message: FlipboardManager.UpdateAccountMessage?,
    private val value: Any?
    ) : Runnable {

    override fun run() {
        when (message) {
            FlipboardManager.UpdateAccountMessage.SUCCEEDED -> {
                // If the account is missing, the local copy is skipped, but the broadcast and
                // finish still happen.
                FlipboardManager.instance.user.getAccount("flipboard")?.run {
                    setUsername(observer.username)
                    setName(observer.name)
                    getProfile().description = observer.description
                    setAvatarUrl(observer.avatarUrl)
                }
                observer.activity.dismissDialog(observer.progressDialog)

                val intent = Intent("flipboard.app.broadcast.SYNC_USER_UPDATE")
                intent.putExtra("name", observer.name)
                intent.putExtra("profile", observer.avatarUrl)
                // The second argument is a receiver permission, so only receivers holding it get
                // the broadcast.
                FlipboardManager.instance.appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER")
                observer.activity.run {
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    playExitTransition()
                }
                return
            }
            else -> { /* fall through */ }
        }

        // something went wrong
        val errorMessage: String? = value as? String
        observer.activity.dismissDialog(observer.progressDialog)
        var displayMessage: String? = null
        // A lost network takes precedence. Next, FAILED_WITH_MESSAGE with a String payload shows
        // that payload text. Anything else shows the generic failure title.
        when {
            !FlipboardManager.instance.networkMonitor.isNetworkEnabled ->
                displayMessage = observer.activity.getString(R.string.network_not_available)
            errorMessage != null && message == FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE ->
                displayMessage = errorMessage
            else ->
                displayMessage = observer.activity.getString(R.string.updateaccount_failed_title)
        }
        observer.activity.getNotifier().showError(displayMessage!!)
    }
}
