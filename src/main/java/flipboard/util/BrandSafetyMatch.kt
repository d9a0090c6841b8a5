package flipboard.util

/**
 * What the brand safety check found in an item.
 */
open class BrandSafetyMatch

class NO_MATCH : BrandSafetyMatch()
