/*
 * Decides whether an ad may appear beside feed items by matching item texts against a per-language
 * keyword regex and source strings against blocked domains. Verdicts are cached per item id and
 * ad, so a repeated pair skips the matching. checkItems and checkPaginatedItems run isBrandSafe on
 * the computation scheduler: the first fails its Completable on an unsafe item, and the second
 * only fills the cache. isAdSafeForGroup and isSafeAfterPrecedingAd take the ad and keys from one
 * item and test other items against them.
 */
package flipboard.util

import android.os.SystemClock
import com.google.firebase.perf.FirebasePerformance
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import flipboard.service.FLAdManager
import flipboard.toolbox.subscribeOnComputation
import rx.Completable
import rx.Observable

object BrandSafetyChecker {

    private val logger = Log.get("brand safety")
    /**
     * Maps an item id to its verdict for each ad; it is read and written only through the
     * synchronized helpers, which lock this object.
     */
    private val adSafetyCache = HashMap<String, Map<Ad, Boolean>>()

    /**
     * Each item gets its own computation subscription, so the merged Completable errors on the
     * first unsafe item and completes only if every item passes; an empty list completes at once.
     */
    @JvmStatic
    fun checkItems(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable =
            Completable.merge(items.map { item ->
                Completable.fromObservable(Observable.just(item).subscribeOnComputation().doOnNext { item -> if (!item.isBrandSafe(ad, keys)) throw IllegalArgumentException("Blacklisted string has been found") }) }
            )

    /**
     * Synchronized like cacheResult, so a read never overlaps a write.
     */
    @Synchronized
    private fun getCachedResult(id: String, ad: Ad): Boolean? = adSafetyCache[id]?.get(ad)

    /**
     * Returns true if this item is safe for the ad and keys given
     * @param ad the Ad to be shown with this item
     * @param keys the BrandSafetyKeys specified by that ad (including domains, regexes and languages)
     * @return whether or not the ad defined by Ad and BrandSafetyKeys is safe to show with the given item.
     */
    fun FeedItem.isBrandSafe(ad: Ad, keys: BrandSafetyKeys): Boolean {
        // Items without an id can't be cached and count as unsafe.
        val id = this.id ?: return false

        // first let's check in the cache
        val cachedResult = getCachedResult(id, ad)
        if (cachedResult != null) return cachedResult

        // Locks the item itself, so concurrent checks of one item run one at a time while
        // different items proceed in parallel.
        synchronized(this) {
            // double-check in case we blocked while waiting for the cache
            val cachedRet = getCachedResult(id, ad)
            if (cachedRet != null) return cachedRet

            val trace = if (ConfigLoader.loadCurrentConfig().enableBrandSafetyPerformanceTracking)
                FirebasePerformance.startTrace("checkIsBrandSafe") else null

            val startTime = SystemClock.elapsedRealtime()

            // Only the first entry of a comma-separated list is used, e.g. "fr,en" gives "fr".
            val langToUse = language?.split(",")?.firstOrNull() ?: "en" // if language = null, fallback to "en"
            val keyRegexForItemMatch = keys.getRegexForLanguage(langToUse)

            // Gathers related topic titles, titles of profile section links and truncated item
            // fields; null fields are dropped.
            val itemTexts = mutableListOf<String?>().apply {
                addAll(relatedTopics.mapNotNull { it.title })
                addAll(sectionLinks?.filter { it.feedType == "profile" }?.mapNotNull { it.title } ?: emptyList())
                // only the first 300 chars of each of these texts are checked
                addAll(listOf( title, plainText, strippedExcerptText, sourceURL, authorDisplayName, captionText ).mapNotNull { it?.take(300) })
            }

            // Any text matching the regex makes the item unsafe; if the language has no regex,
            // nothing matches. Because any stops at the first hit, the trace is stopped once.
            val ret = if(itemTexts.any {
                val match = keyRegexForItemMatch?.matcher(it ?: "")?.let {
                    if (it.find()) KeywordMatch(it.group()) else NO_MATCH()
                } ?: NO_MATCH()
                if (match is KeywordMatch) {
                    logger.debug("%s", "Brand unsafe keyword:  \"${match.keyword}\" in item, type \"${this.type}\" title or id \"${this.title ?: this.id}\"")
                    logger.debug("%s", "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${this.type}\" title or id \"${this.title ?: this.id}\"")
                    trace?.incrementMetric("item_unsafe_content", 1)
                    trace?.stop()
                    return@any true
                }
                return@any false
                }) {
                false
            } else if (keys.domains.any {
                        val source = listOfNotNull(sourceDomain, sourceURL)
                        if (source.any { sourceString -> sourceString.contains(it, true) }) {
                            logger.debug("%s", "Brand unsafe domain: $it in item ${this.title}")
                            logger.debug("%s", "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${this.type}\" title or id \"${this.title ?: this.id}\"")
                            trace?.incrementMetric("item_unsafe_domain", 1)
                            trace?.stop()
                            return@any true
                        } else {
                            return@any false
                        }
                    }
            ) { false } else {
                logger.debug("%s", "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - startTime} ms for item, type \"${this.type}\" title or id \"${this.title ?: this.id}\"")
                trace?.incrementMetric("item_safe", 1)
                trace?.stop()
                true
            }
            // Both verdicts are cached, so later calls for this id and ad return without logging
            // or tracing.
            cacheResult(id, ad, ret)
            return ret
        }
    }

    @Synchronized
    private fun cacheResult(id: String, ad: Ad, ret: Boolean) {
        // Builds a new map rather than mutating, keeping the verdicts already stored for other ads
        // under the same id.
        adSafetyCache[id] = (adSafetyCache[id] ?: mapOf<Ad, Boolean>()) +
                mapOf(ad to ret)
    }


    @JvmStatic
    fun isAdSafeForGroup(item: FeedItem, group: Group?): Boolean = group?.run {
        // A null group, or an item with no flint ad or no keys, counts as safe; otherwise every
        // group item must pass, which holds for an empty group.
        val ad = item.flintAd ?: return true
        val keys = item.adHolder?.brandSafetyKeys ?: return true
        return items.all {
            it.isBrandSafe(ad, keys)
        }
    } ?: true

    @JvmStatic
    fun isSafeAfterPrecedingAd(item: FeedItem, group: Group?): Boolean {
        group?.apply {
            // get the first ad from the preceding group, if any
            val firstAd = items.find { it.flintAd != null } ?: return true
            val ad = firstAd.flintAd ?: return true
            val keys = firstAd.adHolder?.brandSafetyKeys ?: return true
            return item.isBrandSafe(ad, keys)
        }
        return true
    }

    @JvmStatic
    fun checkPaginatedItems(itemsToCheck: List<FeedItem>, adHolder: FLAdManager.AdHolder) {
        // Without keys nothing is checked; the verdicts are discarded and only the cache is
        // filled, so later isBrandSafe calls for these items return quickly.
        val keys = adHolder.brandSafetyKeys ?: return
        Completable.merge(itemsToCheck.map { item ->
            Completable.fromObservable(Observable.just(item).subscribeOnComputation().doOnNext { item -> item.isBrandSafe(adHolder.ad, keys) })
        }).subscribe()
    }

}
