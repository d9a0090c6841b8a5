/*
 * Navigation entry with id 1 that carries the given title.
 */
package flipboard.activities

class TitledNavItem(title: String) : NavItem(1, title)
