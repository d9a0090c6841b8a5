package flipboard.service

/**
 * This class adds nothing to UserHolder.
 */
class UserSession(user: User) : UserHolder(user)
