/*
 * Declares a search list row with no data of its own; it passes typeId 10.
 */
package flipboard.gui.search

class SearchLoadingItem : SearchListItem(10)
