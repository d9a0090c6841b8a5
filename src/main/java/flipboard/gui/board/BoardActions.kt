package flipboard.gui.board

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedSection
import flipboard.model.Magazine
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import rx.Observable

/**
 * What the user does to boards and magazines: opening, joining, creating, editing and inviting,
 * with the usage events that record it.
 */
object BoardActions {
    fun openBoard(activity: FlipboardActivity, section: Section) {
        SectionLauncher.Factory.forSection(section).launch(activity, "board")
    }

    /** Marks the user a member of the board's group. */
    fun markJoined(section: Section) {
        section.meta.isMember = true
    }

    /**
     * Once favorites, the adding of the section to the user's home, has ended, logs how it went
     * and opens the board, then closes activity when finishAfterOpening is set.
     */
    fun openAfterInvite(favorites: Observable<List<Section>>, activity: FlipboardActivity, section: Section,
                        type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String,
                        finishAfterOpening: Boolean) {
        val open = {
            openBoard(activity, section)
            if (finishAfterOpening) activity.finish()
        }
        favorites.observeOnMainThread().subscribe({
            logEdit(section, type, method, navFrom, 1)
        }, {
            logEdit(section, type, method, navFrom, 0)
            open()
        }, { open() })
    }

    /** Records an edit of section; success is 1 when it went through, 0 when it failed. */
    fun logEdit(section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String?, success: Int) {
        UsageEvents.createSectionUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit, section)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.method, method)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success)
                .submit()
    }

    fun logBoardCreated(type: String, success: Int, navFrom: String, board: FeedSection) {
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.section_id, board.remoteid)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success)
                .submit()
    }

    fun logBoardCreateFailed(type: String, navFrom: String) {
        UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, 0)
                .submit()
    }

    /**
     * Opens the user's board about rootTopicId, which the magazine now belongs to; the magazine
     * itself when there is no such board.
     */
    fun showBoardForMagazine(activity: FlipboardActivity, magazineSection: Section, rootTopicId: String, navFrom: String) {
        FlipboardManager.instance.service.client.getBoards(null)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe({ boards ->
                    val board = boards.results.firstOrNull { it.rootTopic?.remoteid == rootTopicId }
                    val launcher = if (board != null) SectionLauncher.Factory.forTocSection(board) else SectionLauncher.Factory.forSection(magazineSection)
                    launcher.launch(activity, navFrom)
                }, {
                    SectionLauncher.Factory.forSection(magazineSection).launch(activity, navFrom)
                })
    }

    /** Opens the user's board remoteId, fetching its newest items first when refresh is set. */
    fun openBoard(activity: FlipboardActivity, refresh: Boolean, navFrom: String, remoteId: String) {
        val board = FlipboardManager.instance.user.getSection(remoteId, "board", null, "flipboard", null)
        if (refresh) FeedUpdater.refreshSection(board, true)
        SectionLauncher.Factory.forSection(board).launch(activity, navFrom)
    }

    /**
     * Asks the server for a link that invites its reader to contribute to section's magazine, and
     * lets the user share it with message, or a standard text when message is null.
     */
    fun inviteContributors(activity: FlipboardActivity, section: Section, message: String?, navFrom: String) {
        FlipboardManager.instance.service.client.createMagazineInvite(section.feed.magazineTarget)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe({ invite ->
                    if (invite.success) {
                        val text = Format.format(activity.getString(R.string.invite_contributors_message_format),
                                message ?: activity.getString(R.string.invite_contributors_default_message), section.title, invite.result)
                        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.add_contributors_title)))
                        UsageEvents.createSectionUsageEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.share, section)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit()
                    } else {
                        activity.toaster.showError(activity.getString(R.string.please_try_again_later))
                    }
                }, {
                    activity.toaster.showError(activity.getString(R.string.please_try_again_later))
                })
    }

    /** Takes magazine out of the sources of the board section. */
    fun removeMagazine(activity: FlipboardActivity, section: Section, magazine: Magazine, method: UsageEvent.MethodEventData, navFrom: String) {
        FlipboardManager.instance.service.client.updateBoardRemoveSection(section.remoteid, magazine.remoteid, section.link.version)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe({ response ->
                    response.results.firstOrNull()?.let { section.link.version = it.version }
                    logEdit(section, UsageEvent.EventDataType.edit_sources, method, navFrom, 1)
                    activity.toaster.showMessage(activity.getString(R.string.done_button))
                }, {
                    logEdit(section, UsageEvent.EventDataType.edit_sources, method, navFrom, 0)
                    activity.toaster.showError(activity.getString(R.string.edit_magazine_error_message))
                })
    }
}
