package flipboard.activities

internal class UndoRemovalCallback(private val fragment: MagazineContributorsFragment) : com.nispok.snackbar.b.a {
    override fun a() {
        // Cleared before reloading so a later commit sends nothing; the reload restores the row.
        this.fragment.pendingRemoval = null
        this.fragment.adapter.loadSection(this.fragment.section)
        this.fragment.adapter.notifyDataSetChanged()
    }
}
