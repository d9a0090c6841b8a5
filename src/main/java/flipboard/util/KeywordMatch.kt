package flipboard.util

// a regex match carrying the keyword that was found
class KeywordMatch(val keyword: String) : BrandSafetyMatch()
