package flipboard.gui.section

/**
 * A row with an icon, a title and a description that runs onClick when tapped.
 */
class IconItem(
        val iconResId: Int,
        val title: String?,
        val description: String?,
        val onClick: () -> Unit
) : ListItem(CONTENT)
