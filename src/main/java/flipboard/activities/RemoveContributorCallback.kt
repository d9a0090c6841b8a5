package flipboard.activities

import android.content.Context

import com.nispok.snackbar.Snackbar

import flipboard.core.R
import flipboard.model.Commentary
import flipboard.service.FlipboardManager

internal class RemoveContributorCallback(private val fragment: MagazineContributorsFragment, private val commentary: Commentary) : com.nispok.snackbar.b.a {
    /**
     * Hides the contributor from both lists at once and records it as pending. The server call
     * happens later in removeContributor, unless UndoRemovalCallback clears it first.
     */
    override fun a() {
        this.fragment.pendingRemoval = commentary
        this.fragment.adapter.allItems.remove(this.commentary)
        this.fragment.adapter.visibleItems.remove(this.commentary)
        this.fragment.adapter.notifyDataSetChanged()
        val snackbar = Snackbar.a(this.fragment.activity as Context?)
        snackbar.a = Snackbar.SnackbarDuration.LENGTH_INDEFINITE
        val styledSnackbar = snackbar.b(R.color.gray_dark)
                .a(R.string.manage_people_removed_member_singular_format)
                .c(R.color.white)
        styledSnackbar.h = FlipboardManager.getInstance().getTypeface()
        val actionSnackbar = styledSnackbar.d(R.string.undo_button)
                .e(R.color.blue)
        actionSnackbar.i = FlipboardManager.getInstance().getTypeface()
        actionSnackbar.f = UndoRemovalCallback(this.fragment)
        actionSnackbar.g = CommitRemovalCallback(this.fragment)
        val attachedSnackbar = actionSnackbar.a(this.fragment.contributorList)
        attachedSnackbar.k = false
        com.nispok.snackbar.g.a(attachedSnackbar)
    }
}
