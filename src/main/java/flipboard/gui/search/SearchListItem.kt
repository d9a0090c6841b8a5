/*
 * Gives every row of the search result lists a base type holding the numeric typeId that its
 * subclass fixes.
 */
package flipboard.gui.search

abstract class SearchListItem(val typeId: Int)
