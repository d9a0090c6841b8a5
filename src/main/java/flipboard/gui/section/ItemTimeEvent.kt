package flipboard.gui.section

/**
 * The time the user spent on an item of a section.
 */
data class ItemTimeEvent(val remoteId: String?, val timeSpent: Long)
