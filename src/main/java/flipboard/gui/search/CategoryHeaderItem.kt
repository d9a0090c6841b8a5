/*
 * Declares a search list row that carries a category and a title; it passes typeId 4.
 */
package flipboard.gui.search

class CategoryHeaderItem(val category: String, val title: String) : SearchListItem(4)
