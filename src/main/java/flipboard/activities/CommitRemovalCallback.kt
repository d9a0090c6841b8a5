/*
 * Commits the pending contributor removal when the undo snackbar is swiped away.
 */
package flipboard.activities

internal class CommitRemovalCallback(private val fragment: MagazineContributorsFragment) : com.nispok.snackbar.listeners.ActionSwipeListener {
    override fun onSwipeToDismiss() {
        this.fragment.removeContributor()
    }
}
