/*
 * Handles the buttons of the leave-group confirmation opened by GroupJoinButton. Confirming logs
 * tap_leave and calls leaveCommunityGroup with section.meta.joinTarget. On success it marks the
 * section as not a member, repaints the button and publishes COMMUNITY_GROUP_UPDATED on the user
 * event bus; on error it shows a toast. Either way, termination logs a leave_group event with a
 * success flag. Cancelling only logs tap_cancel.
 */
package flipboard.gui.community

import android.support.v4.app.DialogFragment
import flipboard.core.R
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.bindTo
import rx.functions.Action0
import rx.schedulers.Schedulers

/**
 * dialogBuilder supplies the resources used for the error toast text.
 */
class LeaveGroupDialogListener(
        private val dialogBuilder: DialogBuilder,
        private val groupJoinButton: GroupJoinButton,
        private val message: String,
        private val section: Section) : ActionDialog() {

    override fun onPositiveClick(dialog: DialogFragment) {
        // usage event
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.method, "tap_leave")
        usageEvent.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.info.remoteid)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, groupJoinButton.navFrom)
        usageEvent.submit()

        // Set only in onNext and read in doOnTerminate, so the logged success flag is 0 on error.
        var success = false
        FlipboardManager.instance.flapClient.client.leaveCommunityGroup(section.meta.joinTarget)
                .subscribeOn(Schedulers.io())
                .bindTo(groupJoinButton.activity)
                .observeOnMainThread().doOnNext {
            success = true
            // Updating meta makes later taps on GroupJoinButton and its Updated-event repaints
            // treat the user as a non-member.
            section.meta.isMember = false
            groupJoinButton.updateButton(false)
            // Publishes the changed section; the two trailing fields of the event are left null.
            FlipboardManager.instance.user.userEventBus.publish(User.UserEvent(User.Message.COMMUNITY_GROUP_UPDATED, section, null, null))
        }.doOnError {
            groupJoinButton.activity.toaster.showError(dialogBuilder.resources.getString(R.string.something_wrong_error_message))
        }.doOnTerminate(Action0 {
            // usage event
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.leave_group, UsageEvent.EventCategory.social)
            usageEvent.set(UsageEvent.CommonEventData.type, section.info.feedType)
            usageEvent.set(UsageEvent.CommonEventData.section_id, section.info.remoteid)
            usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, groupJoinButton.navFrom)
            usageEvent.submit()
        }).subscribe(SubscriberAdapter())
    }

    /**
     * Cancelling leaves membership and the button unchanged.
     */
    override fun onNegativeClick(dialog: DialogFragment) {
        // usage event
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.method, "tap_cancel")
        usageEvent.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.info.remoteid)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, groupJoinButton.navFrom)
        usageEvent.submit()
    }
}
