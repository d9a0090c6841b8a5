package flipboard.gui.section.component

import flipboard.model.Magazine

/** View model for [MagazineTileView]. */
class GroupItem(val magazine: Magazine)
