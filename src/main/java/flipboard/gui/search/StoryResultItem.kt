/*
 * Declares a search list row wrapping a `SearchResultItem`; it passes typeId 1.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class StoryResultItem(val searchResultItem: SearchResultItem) : SearchListItem(1)
