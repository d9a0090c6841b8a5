/*
 * Declares a search list row with a title and a showAll flag; it passes typeId 5.
 */
package flipboard.gui.search

class SocialHeaderItem(val title: String, val showAll: Boolean) : SearchListItem(5)
