package flipboard.gui.section

/**
 * What a section's page shows beside its items, such as an ad; the board pages hold one when
 * they have it.
 */
class SectionItemData
