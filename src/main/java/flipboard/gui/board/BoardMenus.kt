/*
 * Builds the overflow-menu entries for a board or a magazine, and carries out the confirmed
 * deletion of a magazine. The two add functions add entries only when the section passes its edit
 * check, and every entry calls onSelect before its action. deleteMagazine waits for the user to
 * confirm, then sends the request off the main thread and handles the reply on it. It updates the
 * user's magazines and favourites only on success, and it records the outcome through logDelete on
 * every path. logToFlipboard subscribes to a given change and logs success or failure the same
 * way.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.OverflowMenu
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import rx.Observable

/**
 * Adds the entries for a board to the menu: deleting it, when it is the user's own. Each entry
 * runs onSelect first.
 */
fun OverflowMenu.addBoardMenuItems(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData,
                                   navFrom: String, onSelect: () -> Unit) {
    // Boards check section.isEditable, while magazines check isEditableBy against the current
    // user; a section that fails its check gets no entries at all.
    if (section.isEditable) {
        addItem(activity.getString(R.string.action_sheet_delete_section)) {
            // onSelect is called before the action in this entry and in every other entry of both
            // functions.
            onSelect()
            SectionEditor.confirmDeleteBoard(section, activity, section.boardId, method, navFrom)
        }
    }
}

/**
 * Adds the entries for a magazine the user owns: inviting contributors and deleting it. Each
 * entry runs onSelect first.
 */
fun OverflowMenu.addMagazineMenuItems(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData,
                                      navFrom: String, onSelect: () -> Unit) {
    if (section.isEditableBy(FlipboardManager.instance.user)) {
        addItem(activity.getString(R.string.add_contributors_title)) {
            onSelect()
            BoardActions.inviteContributors(activity, section, null, navFrom)
        }
        addItem(activity.getString(R.string.action_sheet_delete_section)) {
            onSelect()
            // Deleting goes through the confirmation dialog first, not straight to the server.
            deleteMagazine(activity, section, method, navFrom)
        }
    }
}

/**
 * Deletes the user's magazine once the user confirms, and takes it off the user's magazines and
 * home.
 */
fun deleteMagazine(activity: FlipboardActivity, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
    // Nothing is sent until the positive button is pressed; the negative button only closes the
    // dialog.
    DialogBuilder().apply {
        setTitle(Format.format(activity.getString(R.string.delete_magazine_confirm_title_format), section.title))
        setMessage(R.string.delete_magazine_confirm_message)
        setPositiveButton(R.string.action_sheet_delete_section)
        setNegativeButton(R.string.cancel_button)
        setListener(object : ActionDialog() {
            override fun onPositiveClick(dialog: DialogFragment) {
                // The target is read when the user confirms, and the same value is used for the
                // request and for filtering the user's magazines.
                val target = section.feed.magazineTarget
                // The progress dialog opens before the request and is closed by doOnTerminate,
                // which runs on both completion and error.
                activity.progressDialog.setMessage(R.string.editing_magazine_progress_text).show()
                // The request runs on the IO scheduler and the reply is observed on the main
                // thread, so the toasts and user updates below run on the UI thread.
                FlipboardManager.instance.service.client.deleteMagazine(target)
                        .subscribeOnIo()
                        .observeOnMainThread()
                        .doOnTerminate { activity.finishProgress() }
                        .subscribe({ response ->
                            if (response.success) {
                                val user = FlipboardManager.instance.user
                                // Only magazines with the same magazineTarget are dropped; if none
                                // match, the list is set back unchanged.
                                user.setMagazines(user.magazines().filter { it.magazineTarget != target })
                                user.refresh()
                                // The favourites reload is fired with an empty subscriber and not
                                // awaited, so the toast shows without waiting for it.
                                FavoritesRepository.reloadFavorites().subscribe(SubscriberAdapter())
                                activity.toaster.showMessage(activity.getString(R.string.magazine_deleted_message))
                            } else {
                                // A reply without success is reported to the user like a failed
                                // request.
                                activity.toaster.showError(activity.getString(R.string.edit_magazine_error_message))
                            }
                            // A reply records success as 1 or 0.
                            logDelete(section, method, navFrom, if (response.success) 1 else 0)
                        }, {
                            activity.toaster.showError(activity.getString(R.string.edit_magazine_error_message))
                            // A request that errors always records 0.
                            logDelete(section, method, navFrom, 0)
                        })
            }
        })
    }.show(activity, "delete_magazine")
}

/**
 * Success is passed as an Int, 1 or 0, and the event is always typed "delete_magazine" under the
 * magazine edit category.
 */
private fun logDelete(section: Section, method: UsageEvent.MethodEventData, navFrom: String, success: Int) {
    UsageEvents.createSectionUsageEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
            .set(UsageEvent.CommonEventData.type, "delete_magazine")
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, success)
            .submit()
}

/**
 * Records how a change of the user's home, given by this, went for section, and tells the user
 * when it failed.
 */
fun Observable<List<Section>>.logToFlipboard(activity: FlipboardActivity, section: Section, type: UsageEvent.EventDataType,
                                            method: UsageEvent.MethodEventData, navFrom: String) {
    // Each emitted list logs success 1, so several emissions log several times, and completing
    // without an emission logs nothing; an error logs 0 and shows a retry message.
    observeOnMainThread().subscribe({
        BoardActions.logEdit(section, type, method, navFrom, 1)
    }, {
        BoardActions.logEdit(section, type, method, navFrom, 0)
        activity.toaster.showError(activity.getString(R.string.please_try_again_later))
    })
}
