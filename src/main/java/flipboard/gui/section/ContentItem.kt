/*
 * Row data for a content entry in SectionAdapter: openItem runs on row tap, onDetail on the action
 * icon, and iconResId 0 means no action icon is shown.
 */
package flipboard.gui.section

import flipboard.model.Image

class ContentItem(
        val title: String?,
        val description: String?,
        val attribution: String? = null,
        val image: Image?,
        val imageSize: Int,
        val circular: Boolean,
        val openItem: () -> Unit,
        val iconResId: Int = 0,
        val iconTint: Int = 0,
        val onDetail: (() -> Unit)? = null
) : ListItem(CONTENT)
