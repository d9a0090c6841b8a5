package flipboard.activities

/**
 * What the login screen shows the sign-in is for: with a title, the screen names it (id 1, as
 * TitledNavItem); without one, it is the default (id 0).
 */
class AccountLoginOptions(title: String?) : NavItem(if (title == null) 0 else 1, title)
