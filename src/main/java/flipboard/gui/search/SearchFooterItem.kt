/*
 * Declares a search list row with no data of its own; it passes typeId 8.
 */
package flipboard.gui.search

class SearchFooterItem : SearchListItem(8)
