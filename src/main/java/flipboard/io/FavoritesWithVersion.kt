package flipboard.io

import flipboard.model.FeedSection

/**
 * The favourites as last fetched, with their version.
 */
class FavoritesWithVersion(val value: List<FeedSection>?, val version: Int)
