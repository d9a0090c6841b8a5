/*
 * Sealed base for navigation entries holding an id and an optional title.
 */
package flipboard.activities

sealed class NavItem(internal val id: Int, internal val title: String?)
