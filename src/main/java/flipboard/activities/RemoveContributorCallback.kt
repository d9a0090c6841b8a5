/*
 * Handles the Remove action of the long-press snackbar. It marks the contributor as pending, hides
 * it from the list at once, and offers an undo snackbar whose outcome decides whether the removal
 * is sent or dropped.
 */
package flipboard.activities

import android.content.Context

import com.nispok.snackbar.Snackbar

import flipboard.core.R
import flipboard.model.Commentary
import flipboard.service.FlipboardManager

internal class RemoveContributorCallback(private val fragment: MagazineContributorsFragment, private val commentary: Commentary) : com.nispok.snackbar.listeners.ActionClickListener {
    override fun onActionClicked(removePrompt: Snackbar) {
        this.fragment.pendingRemoval = commentary
        // The contributor is removed from both lists, so the row disappears whether or not a
        // search filter is active.
        this.fragment.adapter.allItems.remove(this.commentary)
        this.fragment.adapter.visibleItems.remove(this.commentary)
        this.fragment.adapter.notifyDataSetChanged()
        val snackbar = Snackbar.with(this.fragment.activity as Context?)
        // Indefinite duration keeps undo available until the user taps it or swipes the snackbar
        // away.
        snackbar.duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
        val styledSnackbar = snackbar.colorResource(R.color.gray_dark)
                .text(R.string.manage_people_removed_member_singular_format)
                .textColorResource(R.color.white)
        styledSnackbar.textTypeface(FlipboardManager.instance.typeface)
        val actionSnackbar = styledSnackbar.actionLabel(R.string.undo_button)
                .actionColorResource(R.color.blue)
        actionSnackbar.actionLabelTypeface(FlipboardManager.instance.typeface)
        actionSnackbar.actionListener(UndoRemovalCallback(this.fragment))
        // Swiping the undo snackbar away commits the removal.
        actionSnackbar.swipeListener(CommitRemovalCallback(this.fragment))
        val attachedSnackbar = actionSnackbar.attachToAbsListView(this.fragment.contributorList)
        attachedSnackbar.allowMultipleActionClicks(false)
        com.nispok.snackbar.SnackbarManager.show(attachedSnackbar)
    }
}
