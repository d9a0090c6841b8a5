/*
 * Stores trending searches parsed from a loaded template on the manager, using an empty list when
 * parsing gives null; errors and maintenance notices are only logged.
 */
package flipboard.service

import flipboard.iterators.Json


class TrendingSearchesCallback(private val manager: FlipboardManager): TemplateLoader.TemplateListener {

    override fun onLoaded(name: String, data: ByteArray, fromCache: Boolean) {
        var trendingSearches: List<String>? = Json.fromJson(data, TrendingSearchesType().type)
        if (trendingSearches == null) {
            trendingSearches = emptyList()
        }
        // Because of the null check above, trendingSearches is never set to null from here.
        manager.trendingSearches = trendingSearches
    }

    override fun onError(message: String) {
        manager.logger.warn("fail loading trendingSearches: %s", message)
    }

    override fun onMaintenance(message: String) {
        manager.logger.warn("fail loading trendingSearches, maintenance: %s", message)
    }

}
