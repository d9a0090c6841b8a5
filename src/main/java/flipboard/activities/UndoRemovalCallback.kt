/*
 * Cancels a pending contributor removal by clearing it and rebuilding the list from the section,
 * which restores the hidden row.
 */
package flipboard.activities

internal class UndoRemovalCallback(private val fragment: MagazineContributorsFragment) : com.nispok.snackbar.listeners.ActionClickListener {
    override fun onActionClicked(snackbar: com.nispok.snackbar.Snackbar) {
        this.fragment.pendingRemoval = null
        this.fragment.adapter.loadSection(this.fragment.section)
        this.fragment.adapter.notifyDataSetChanged()
    }
}
