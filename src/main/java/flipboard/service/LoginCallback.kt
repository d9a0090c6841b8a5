/*
 * Handles the response to a login request. On success it builds a User from the returned UserInfo,
 * makes it the manager's user, starts loading favorites, and waits for that user's sync through
 * LoginSyncCallback before login success is reported. Maintenance and failures go straight to the
 * listener, with each failure mapped to a LoginMessage.
 */
package flipboard.service

import flipboard.io.FavoritesRepository
import flipboard.model.UserInfo
import flipboard.toolbox.MessageListener
import flipboard.toolbox.events.SubscriberAdapter

class LoginCallback(internal val manager: FlipboardManager, internal val listener: MessageListener) : Flap.LoginResponseCallback() {

    override fun onSuccess(response: Any) {
        val userInfo = response as UserInfo
        val user = User(userInfo.userid)
        user.setServices(userInfo.myServices, userInfo.myReadLaterServices)
        user.setMagazines(userInfo.magazines)
        manager.changeUser(user)
        FavoritesRepository.loadFavorites().subscribe(SubscriberAdapter<Any>())
        // Login success is reported by LoginSyncCallback once this user's sync ends, not here;
        // it listens before the sync starts, so that a quick sync is not missed.
        manager.user.addSyncListener(LoginSyncCallback(this))
        manager.user.refresh()
    }

    override fun onMaintenance() {
        listener.onSyncResult(manager, FlipboardManager.LoginMessage.MAINTENANCE, null)
    }

    override fun onFailure(errorResponse: Int, failure: Int, message: String?) {
        var loginMessage = FlipboardManager.LoginMessage.FAILED
        // Error code 1102 or 1107 maps to ACCOUNT_DISABLED when failure is 3111, else to
        // WRONG_CREDENTIALS; any other error becomes OFFLINE when the network is disabled, and
        // FAILED otherwise.
        if (errorResponse == 1102 || errorResponse == 1107) {
            loginMessage = if (failure == 3111) {
                FlipboardManager.LoginMessage.ACCOUNT_DISABLED
            } else {
                FlipboardManager.LoginMessage.WRONG_CREDENTIALS
            }
        } else if(!manager.networkMonitor.isNetworkEnabled) {
            loginMessage = FlipboardManager.LoginMessage.OFFLINE;
        }
        listener.onSyncResult(manager, loginMessage, message)
    }
}
