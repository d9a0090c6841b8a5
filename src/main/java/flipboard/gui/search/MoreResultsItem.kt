/*
 * Declares a search list row with category, title and a result string; it passes typeId 3.
 */
package flipboard.gui.search

class MoreResultsItem(val category: String, val title: String, val moreResult: String, val showMore: Boolean = false, val moreLabel: String? = null) : SearchListItem(3)
