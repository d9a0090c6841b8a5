/*
 * Builds the sheets and dialogs through which a user changes a section. showSectionMenu assembles
 * a bottom-sheet dialog from sheetContent and addAction, one text row per action, and each row
 * first dismisses the sheet, then opens the topic sheet through showSectionBottomSheet, changes
 * the home through FavoritesRepository, or goes on to confirmDeleteBoard. The board actions are
 * offered only when a board id is found on the section's info or, failing that, its meta.
 * Repository and network calls are subscribed with a SubscriberAdapter, and the menu never waits
 * on them.
 */
package flipboard.gui.board

import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.DialogFragment
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.io.FavoritesRepository
import flipboard.model.TopicInfo
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionListItemHolder

/**
 * Sheets for changing a section: a board's topics, and the section's own actions.
 */
object SectionEditor {
    /**
     * The sheet that personalises section, a board: its topics, and suggested and searched ones
     * to add (TopicCustomizeSheet); Done sends the changes to the server. onDismissed runs when the
     * sheet closes.
     */
    fun showSectionBottomSheet(activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData,
                               navFrom: String, onDismissed: (() -> Unit)? = null) {
        // The sheet's close callback forwards to onDismissed only when one was given, so a null
        // onDismissed makes closing silent.
        val sheet = TopicCustomizeSheet(section, activity, activity.bottomSheetLayout, methodEventData, navFrom) { onDismissed?.invoke() }
        // The enter event is submitted before the sheet appears, carrying the section's remote id,
        // the method and where the user came from.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
                .set(UsageEvent.CommonEventData.section_id, section.info.remoteid)
                .set(UsageEvent.CommonEventData.method, methodEventData)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        // The topic sheet goes into the activity's shared bottom sheet layout rather than a dialog
        // of its own.
        activity.bottomSheetLayout.showWithSheetView(sheet.contentView)
    }

    /**
     * The section's actions in a sheet: personalise (boards), add to or remove from home, and
     * delete (boards).
     */
    fun showSectionMenu(activity: FlipboardActivity, section: Section, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
        // Unlike the topic sheet, the menu is a standalone BottomSheetDialog, which every action
        // dismisses before it acts.
        val sheet = BottomSheetDialog(activity)
        val content = sheetContent(activity, section.feedTitle)
        // Prefers the board id on the section's info and falls back to its meta; null means the
        // section is not a board, so the personalise and delete rows are left out.
        val boardId = section.info.boardId ?: section.meta.boardId
        if (boardId != null) {
            // The callback is given the menu's dismiss, so the menu closes before the topic sheet
            // opens.
            addAction(content, R.string.section_editor_personalize,
                    ShowSectionBottomSheetCallback({ sheet.dismiss() }, activity, section, methodEventData, navFrom))
        }
        // Just one of add or remove is offered, chosen by whether the home already holds the
        // section, so rows run personalise, home action, delete.
        if (FavoritesRepository.containsSection(section)) {
            addAction(content, R.string.action_sheet_remove_from_home) {
                sheet.dismiss()
                // Removal takes a list, here of one section; the subscription is not kept, so the
                // request goes on after the sheet is gone.
                FavoritesRepository.removeFavorites(listOf(section), navFrom).subscribe(SubscriberAdapter())
            }
        } else {
            addAction(content, R.string.action_sheet_add_to_home) {
                sheet.dismiss()
                // The add runs with navFrom as its source, like the removal above.
                FavoritesRepository.addFavorite(section, navFrom).subscribe(SubscriberAdapter())
            }
        }
        if (boardId != null) {
            addAction(content, R.string.action_sheet_delete_section) {
                sheet.dismiss()
                // boardId is known non-null here by the check above.
                confirmDeleteBoard(section, activity, boardId, methodEventData, navFrom)
            }
        }
        sheet.setContentView(content)
        sheet.show()
    }

    /**
     * Asks before deleting the board boardId; on yes the server deletes it, which takes it off
     * the home too.
     */
    fun confirmDeleteBoard(section: Section, activity: FlipboardActivity, boardId: String?, methodEventData: UsageEvent.MethodEventData, navFrom: String) {
        // With no board id the call ends without showing a dialog.
        boardId ?: return
        DialogBuilder()
                .setTitle(R.string.delete_board_confirm_title)
                .setMessage(R.string.delete_board_confirm_message)
                .setPositiveButton(R.string.action_sheet_delete_section)
                .setNegativeButton(R.string.cancel_button)
                .setListener(object : ActionDialog() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        // The usage event is submitted before the delete request starts, so it is
                        // recorded whatever the request's outcome.
                        UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
                                .set(UsageEvent.CommonEventData.type, "delete_board")
                                .set(UsageEvent.CommonEventData.section_id, section.info.remoteid)
                                .set(UsageEvent.CommonEventData.method, methodEventData)
                                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                                .submit()
                        // The delete runs on an IO thread; flatMap starts the favourites reload
                        // only after the delete emits, so the home is refreshed from the server
                        // without the board.
                        FlipboardManager.instance.flapClient.network.deleteBoard(boardId)
                                .subscribeOnIo()
                                .flatMap { FavoritesRepository.reloadFavorites() }
                                .subscribe(SubscriberAdapter())
                    }
                })
                .show(activity, "delete_board")
    }

    /**
     * A vertical white layout whose first child is the title; addAction appends rows beneath it in
     * call order.
     */
    private fun sheetContent(activity: FlipboardActivity, title: String?): LinearLayout {
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        content.setBackgroundResource(R.color.white)
        val titleView = TextView(activity)
        // Padding is twice item_space on all four sides of the title.
        val padding = activity.resources.getDimensionPixelSize(R.dimen.item_space) * 2
        titleView.setPadding(padding, padding, padding, padding)
        titleView.textSize = 18f
        titleView.text = title
        content.addView(titleView)
        return content
    }

    /**
     * Each action is an ActionListItemHolder row with its icon hidden, giving a text-only row.
     */
    private fun addAction(content: LinearLayout, titleId: Int, action: () -> Unit) {
        val row = ActionListItemHolder(content)
        row.titleView.setText(titleId)
        row.iconView.visibility = View.GONE
        row.itemView.setOnClickListener(InvokeClickListener { action() })
        content.addView(row.itemView)
    }
}
