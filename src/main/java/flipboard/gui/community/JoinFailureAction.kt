/*
 * Error handler for GroupJoinView's profile update: it ends the join button's loading state and
 * shows a failure toast.
 */
package flipboard.gui.community

import flipboard.core.R
import rx.functions.Action1

class JoinFailureAction(private val groupJoinView: GroupJoinView) : Action1<Throwable> {
    override fun call(e: Throwable?) {
        groupJoinView.joinButton.hideLoading()
        groupJoinView.activity.toaster.showError(groupJoinView.activity.resources.getString(R.string.updateaccount_failed_title))
    }
}
