package flipboard.activities

internal class CommitRemovalCallback(private val fragment: MagazineContributorsFragment) : com.nispok.snackbar.b.b {
    /**
     * Sends the pending removal; a no-op once undo has cleared it.
     */
    override fun a() {
        this.fragment.removeContributor()
    }
}
