/*
 * Passes its title to NavItem together with the fixed value 2 and adds nothing else.
 */
package flipboard.activities

internal class NamedCallableReference(title: String) : NavItem(2, title)
