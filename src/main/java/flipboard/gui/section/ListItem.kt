/*
 * Sealed base for adapter rows; viewType picks the view holder.
 */
package flipboard.gui.section

sealed class ListItem(val viewType: Int) {
    companion object {
        const val HEADER = 0
        const val CONTENT = 1
    }
}
