package flipboard.service

/**
 * The user has as many favourites as the server allows.
 */
class MaxFavoritesReachedException : IllegalStateException("Maximum number of favorites reached")
