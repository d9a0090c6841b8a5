package flipboard.service

import flipboard.iterators.TypeReference

/**
 * The dynamic strings: language to key to text.
 */
class LocalizedStringsType : TypeReference<Map<String, Map<String, String>>>()

class TrendingSearchesType : TypeReference<List<String>>()
