/*
 * Navigation entry with id 0 and a null title.
 */
package flipboard.activities

class DefaultNavItem : NavItem(0, null)
