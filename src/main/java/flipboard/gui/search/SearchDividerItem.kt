/*
 * Declares a search list row with no data of its own; it passes typeId 6.
 */
package flipboard.gui.search

class SearchDividerItem : SearchListItem(6)
