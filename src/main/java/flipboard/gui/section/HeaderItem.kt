/*
 * Row data for a section header with an optional tappable action.
 */
package flipboard.gui.section

class HeaderItem(
        val title: String?,
        val actionLabel: String? = null,
        val doAction: () -> Unit = {}
) : ListItem(HEADER)
