package flipboard.service

/**
 * This class adds nothing to UserHolder except fixing the second argument to zero.
 */
class UserSession(user: User) : UserHolder(user, 0.toByte())
