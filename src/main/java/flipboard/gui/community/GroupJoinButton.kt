/*
 * Builds the join/leave button for a community group and keeps its look in step with the section's
 * membership state. A tap is routed by state: if account setup is needed it starts login and, on
 * an OK result, reloads the user's communities to choose the joined or unjoined look. A member
 * gets a leave confirmation dialog handled by LeaveGroupDialogListener, and anyone else is handed
 * to GroupJoinFlow. While the button is attached to a window it listens for update events on this
 * same section and repaints from section.meta.isMember. updateButton is the only place that maps
 * joined state to background and label, and the leave listener calls it too.
 */
package flipboard.gui.community

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.dialog.DialogBuilder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.getUserCommunities
import flipboard.toolbox.Format
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.bindTo

/**
 * activity and navFrom are internal because LeaveGroupDialogListener reads them for its toast, its
 * subscription binding and its usage events.
 */
class GroupJoinButton(
        internal val activity: FlipboardActivity,
        section: Section,
        internal val navFrom: String) {

    /**
     * Inflated with no parent, so the caller must add joinButton to a layout itself; the cast
     * requires the layout's root to be a TextView.
     */
    val joinButton = LayoutInflater.from(activity)
            .inflate(R.layout.community_group_join_button, null) as TextView

    init {
        // Sets the first look from the section's stored membership before any event or tap
        // arrives.
        updateButton(section.meta.isMember)

        joinButton.setOnClickListener(View.OnClickListener {
            if (AccountHelper.needsAccountSetup()) {
                // Only RESULT_OK leads to a refresh. Any other result code leaves the button as it
                // was.
                AccountLoginActivity.startForResult(activity, false, false, "group", 1337, false) { resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK)
                    {
                        FlipboardManager.instance.flapClient

                        getUserCommunities().observeOnMainThread().doOnNext { communities ->
                            var targetMag = section.meta.magazineTarget
                            if (targetMag == null) {
                                targetMag = section.meta.joinTarget
                            }
                            // An empty community list has no match, so the button shows the
                            // unjoined look. This path repaints the button but does not write
                            // section.meta.isMember.
                            if (communities.any { it.magazineTarget == targetMag }) {
                                updateButton(joined = true)
                            } else {
                                updateButton(joined = false)
                            }
                        }.subscribe(SubscriberAdapter())
                    }
                }
            } else {
                // Membership is read at tap time rather than captured at construction, so it
                // reflects any later change such as the leave listener setting it to false.
                if (section.meta.isMember) {
                    // The section title is formatted into the dialog text, and the same text is
                    // handed to the listener.
                    val message = Format.format(activity.resources.getString(R.string.community_group_leave_dialog_message), section.title)
                    DialogBuilder().apply {
                        setTitle(R.string.community_group_leave_group_dialog_title)
                        setMessage(message)
                        setNegativeButton(R.string.cancel_button)
                        setPositiveButton(R.string.community_group_confirm_leave)
                        // The listener receives this button so that a successful leave can call
                        // updateButton(false) on it.
                        setListener(LeaveGroupDialogListener(this, this@GroupJoinButton, message, section))
                        show(this@GroupJoinButton.activity, "leave_community_group")
                    }

                    // usage event
                    val leaveGroupDialogOpenedEvent = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
                    leaveGroupDialogOpenedEvent.set(UsageEvent.CommonEventData.type, "leave_group_dialog")
                    leaveGroupDialogOpenedEvent.set(UsageEvent.CommonEventData.section_id, section.info.remoteid)
                    leaveGroupDialogOpenedEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
                    // This records that the dialog was shown; the listener logs the user's later
                    // tap_leave or tap_cancel choice separately.
                    leaveGroupDialogOpenedEvent.submit()
                } else {
                    GroupJoinFlow.join(activity, section, navFrom)
                }
            }
        })

        joinButton.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(v: View?) {

            }

            override fun onViewAttachedToWindow(v: View?) {
                // Only Updated events whose section isSameSection as this one pass the filter, so
                // updates to other sections never repaint this button. A new subscription is made
                // on each attach.
                Section.sectionEventsBus.events().bindTo(joinButton).observeOnMainThread().filter {
                    it is Section.SectionEvent.Updated && it.section.isSameSection(section)
                }.doOnNext {
                    // The state comes from this instance's section.meta, not from the event's
                    // section object.
                    updateButton(section.meta.isMember)
                }.subscribe(SubscriberAdapter())
            }
        })
    }

    /**
     * Only the background and label change here; section.meta is left untouched, so callers that
     * change membership must update it themselves.
     */
    internal fun updateButton(joined: Boolean) {
        val buttonBackgroundId = if (joined)
            R.drawable.community_join_button_background_joined
        else
            R.drawable.community_join_button_background_join

        joinButton.setBackgroundResource(buttonBackgroundId)

        val buttonTextId = if (joined)
            R.string.community_group_joined_button_text
        else
            R.string.community_group_join_button_text

        joinButton.text = activity.resources.getString(buttonTextId)
    }

}
