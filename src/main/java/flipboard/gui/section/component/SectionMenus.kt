/*
 * Holds the shared tile placeholder colors and builds the overflow menu for a section.
 * showSectionMenu adds one home entry based on whether FavoritesRepository already contains the
 * section, then a delete entry if allowed. Every entry calls onSelect before its action and logs
 * the result through logToFlipboard with navMethod and navFrom. The method only fills the
 * presenter, and the caller shows the menu afterwards, as MagazineGridView does.
 */
package flipboard.gui.section.component

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.gui.board.SectionEditor
import flipboard.gui.board.deleteMagazine
import flipboard.gui.board.logToFlipboard
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

object SectionMenus {

    /**
     * Four colors, indexed by grid position modulo this array's size.
     */
    val placeholderIds = intArrayOf(R.color.toc_tile_placeholder_1, R.color.toc_tile_placeholder_2,
            R.color.toc_tile_placeholder_3, R.color.toc_tile_placeholder_4)

    /** Adds the home and delete entries for [section] to [presenter]. */
    fun showSectionMenu(presenter: OverflowMenu, activity: FlipboardActivity, section: Section,
                        navMethod: UsageEvent.MethodEventData, navFrom: String, showDelete: Boolean = true,
                        showRemoveFromHome: Boolean = true, onSelect: () -> Unit = {}) {
        when {
            FavoritesRepository.containsSection(section) -> {
                // For a section already on home with showRemoveFromHome false, no home entry is
                // added at all.
                if (showRemoveFromHome) {
                    presenter.addItem(activity.getString(R.string.action_sheet_remove_from_home)) {
                        onSelect()
                        DialogBuilder().apply {
                            setTitle(activity.getString(R.string.action_sheet_remove_from_home))
                            setPositiveButton(R.string.remove_button)
                            setNegativeButton(R.string.cancel_button)
                            // Removal runs only on the positive button; cancelling leaves the
                            // section on home.
                            setListener(object : ActionDialog() {
                                override fun onPositiveClick(dialog: DialogFragment) {
                                    FavoritesRepository.removeFavorites(listOf(section), navFrom)
                                            .logToFlipboard(activity, section, UsageEvent.EventDataType.remove_from_home,
                                                    navMethod, navFrom)
                                }
                            })
                        }.show(activity, "remove_from_home")
                    }
                }
            }
            else -> {
                // Unlike removal, adding takes effect at once with no confirmation dialog.
                presenter.addResourceItem(R.string.action_sheet_add_to_home, true) {
                    onSelect()
                    FavoritesRepository.addFavorite(section, navFrom)
                            .logToFlipboard(activity, section, UsageEvent.EventDataType.add_to_home,
                                    navMethod, navFrom)
                }
            }
        }

        // Boards can always be deleted, other sections only by the owner of their magazine.
        if (showDelete && (section.isBoard() ||
                        FlipboardManager.instance.user.getMagazine(section.feed.magazineTarget)?.author?.userid ==
                        FlipboardManager.instance.user.userId)) {
            presenter.addItem(activity.getString(R.string.action_sheet_delete_section)) {
                onSelect()
                // Boards go through SectionEditor.confirmDeleteBoard with their boardId; other
                // sections are passed to deleteMagazine.
                if (section.isBoard()) {
                    SectionEditor.confirmDeleteBoard(section, activity, section.boardId, navMethod, navFrom)
                } else {
                    deleteMagazine(activity, section, navMethod, navFrom)
                }
            }
        }
    }
}
