/*
 * Runs once the profile update completes. It logs a save_profile click, copies the new name, bio
 * and avatar into the local Account, then asks the server to join the group by
 * section.meta.joinTarget. On success it invokes joinSuccessCallback, and on error it shows a
 * toast. After either outcome, termination hides the button's loading state and logs a join_group
 * event with a success flag.
 */
package flipboard.gui.community

import flipboard.core.R
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindTo
import rx.functions.Action0
import rx.schedulers.Schedulers

class JoinGroupAction(
        private val groupJoinView: GroupJoinView,
        private val account: Account,
        private val fullName: String,
        private val bio: String,
        private val avatarUrl: String?,
        private val flipboardManager: FlipboardManager,
        private val navFrom: String) : Action0 {
    override fun call() {
        // usage event
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, groupJoinView.section.info.feedType)
        usageEvent.set(UsageEvent.CommonEventData.method, "save_profile")
        usageEvent.set(UsageEvent.CommonEventData.section_id, groupJoinView.section.info.remoteid)
        // nav_from is fixed to "complete_profile_modal" here, while the join_group event below
        // uses the navFrom passed in.
        usageEvent.set(UsageEvent.CommonEventData.nav_from, "complete_profile_modal")
        usageEvent.submit()

        account.setName(fullName)
        // The bio is not stored if the account has no profile.
        account.profile?.description = bio
        account.setAvatarUrl(avatarUrl)

        // Set in onNext and read in doOnTerminate, which runs after the stream finishes either
        // way; it stays false on error.
        var success = false
        // The request is subscribed on the io scheduler and observed on the main thread so that
        // the callbacks can touch views.
        flipboardManager.flapClient.client.joinCommunityGroup(groupJoinView.section.meta.joinTarget)
                .subscribeOn(Schedulers.io())
                .bindTo(groupJoinView.activity)
                .observeOnMainThread().doOnNext {
            groupJoinView.joinSuccessCallback()
            success = true
        }.doOnError {
            groupJoinView.activity.toaster.showError(groupJoinView.activity.resources.getString(R.string.something_wrong_error_message))
        }.doOnTerminate(Action0 {
            groupJoinView.joinButton.hideLoading()

            // usage event
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social)
            usageEvent.set(UsageEvent.CommonEventData.type, groupJoinView.section.info.feedType)
            usageEvent.set(UsageEvent.CommonEventData.section_id, groupJoinView.section.info.remoteid)
            usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }).subscribe(SubscriberAdapter())
    }
}
