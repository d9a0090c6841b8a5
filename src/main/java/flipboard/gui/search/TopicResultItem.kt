/*
 * Declares a search list row wrapping a `SearchResultItem`; it passes typeId 2.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class TopicResultItem(val searchResultItem: SearchResultItem) : SearchListItem(2)
