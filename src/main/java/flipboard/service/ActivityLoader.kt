package flipboard.service

import android.util.ArrayMap
import flipboard.gui.section.Group
import flipboard.iterators.Json
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches activity for feed items and keeps a cache of the results to fall back on when not fetching.
 */
@Suppress("unused")
class ActivityLoader {
    companion object {
        private val log = Log.get("activity")

        @JvmStatic
        fun indexByActivityId(items: List<FeedItem>): Map<String, FeedItem> {
            return collectActivityItems(items, false)
        }

        /**
         * Stored results feed fetchFromCache when offline or on mobile.
         */
        fun cacheResult(loader: ActivityLoader, result: CommentaryResult) {
            result.items?.forEach {
                loader.cache[it.id] = Json.toJson(it)
            }
        }

        /**
         * @param items The FeedItems to examine.
         * @param includeReferredItems If true, will also check any referred items and items within groups
         */
        fun collectActivityItems(items: List<FeedItem>, includeReferredItems: Boolean): Map<String, FeedItem> {
            if (items.isEmpty()) {
                return mapOf()
            }

            // Also scans refersTo and group children, so a parent and its children can each
            // contribute activity ids.
            val itemsToScan: List<FeedItem> = if (includeReferredItems) {
                items + items.mapNotNull { it.refersTo } + items.flatMap { it.items ?: listOf() }
            } else {
                items
            }

            val hasActivityItems = ArrayMap<String, FeedItem>()
            val now = System.currentTimeMillis()

            // Only primary items and their cross-posts that can and should fetch now are kept. A
            // later item with the same activity id replaces an earlier one.
            itemsToScan.map { it.primaryItem }.forEach { feedItem ->
                if (feedItem.canFetchActivity() && feedItem.shouldFetchActivity(now)) {
                    feedItem.itemActivityId?.let { hasActivityItems[it] = feedItem }
                }
                feedItem.crossPosts?.forEach { crossPost ->
                    if (crossPost.canFetchActivity() && crossPost.shouldFetchActivity(now)) {
                        crossPost.itemActivityId?.let { hasActivityItems[it] = crossPost }
                    }
                }
            }
            return hasActivityItems
        }


        /**
         * @param groupIndex The group around which to fetch items.
         * @param groups the list of groups containing the index
         */
        fun prefetchActivityAround(groupIndex: Int, groups: List<Group>) {
            // Two groups each side, clamped to the list, e.g. index 1 of 10 groups gives 0..3.
            val startIndex = (groupIndex - 2).coerceAtLeast(0)
            val endIndex = (groupIndex + 2).coerceAtMost(groups.size - 1)
            val groupItems = (startIndex..endIndex)
                    .flatMap { groups[it].items }
            val activityItems = collectActivityItems(groupItems, true)
            if (activityItems.isNotEmpty()) {
                // Widen to five groups each side only when the near window has something to fetch.
                // coerceIn keeps the wide range at least as wide as the near one, e.g. index 1 of
                // 10 groups gives 0..6.
                val deeperStartIndex = (groupIndex - 5).coerceIn(0, startIndex)
                val deeperEndIndex = (groupIndex + 5).coerceIn(endIndex, groups.size - 1)
                // include the activity items we've already collected
                val deeperGroupItems = (deeperStartIndex..deeperEndIndex)
                        .union(startIndex..endIndex)
                        .flatMap { groups[it].items }
                // On a duplicate id, the value from the deeper map wins.
                val deeperActivityItems = activityItems + collectActivityItems(deeperGroupItems, true)
                FlipboardManager.instance.activityLoader.fetchActivityForItems(deeperActivityItems)
            }
        }
    }

    private val inFlightIds = ConcurrentHashMap<String, String>()

    /**
     * Access-ordered LRU of item JSON keyed by activity id, capped at 1000 entries. Inserting past
     * that drops the least recently used entry.
     */
    private val cache = Collections.synchronizedMap(object : LinkedHashMap<String, String>(100, 1.0f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
            return size > 1000
        }
    })

    /**
     * Given a mapping of activity ids to FeedItems, retrieve activity for all of them and update
     * the corresponding FeedItems.
     */
    fun fetchActivityForItems(activityItems: Map<String, FeedItem>) {
        fetchActivity(activityItems.keys) { result ->
            val resultItems = result.items
            // A null items list leaves every FeedItem unchanged.
            if (resultItems == null) {
                if (log.enabled) {
                    log.debug("invalid result")
                }
            } else {
                if (log.enabled) {
                    log.debug("result $resultItems")
                }
                val now = System.currentTimeMillis()
                resultItems.forEach { item ->
                    val feedItem = activityItems[item.id]
                    if (feedItem == null) {
                        if (log.enabled) {
                            log.debug("null item for ${item.id}")
                        }
                    } else {
                        // ttl is in seconds, e.g. ttl 60 sets the expiry 60,000 ms after now.
                        feedItem.setActivity(item, now + item.ttl * 1000)
                    }
                }
            }
        }
    }

    /**
     * Request the activity for a Collection of item ids.  Activity won't be returned if it was already in in-flight and wasn't removed before
     * activity is returned from the network.
     *
     * @param onFetchSuccess Will be called on success with a CommentaryResult
     */
    fun fetchActivity(itemIds: Collection<String>, onFetchSuccess: (result: CommentaryResult) -> Unit) {
        // we need to ensure that itemids aren't already in-flight
        val filteredIds = itemIds.filter {
            // Ids containing "synthetic" are never requested. putIfAbsent claims each id
            // atomically, so concurrent callers never request the same id twice while it is
            // claimed.
            !it.contains("synthetic") && inFlightIds.putIfAbsent(it, it) == null
        }

        if (log.enabled) {
            log.debug("${filteredIds.size} of ${itemIds.size} ids need fetching")
        }
        if (filteredIds.isEmpty()) {
            // Even with nothing to fetch, the callback still runs with an empty list.
            CommentaryResult().apply {
                items = listOf()
            }.let {
                onFetchSuccess(it)
            }
            // nothing left to fetch
            return
        } else if (!FlipboardManager.instance.networkMonitor.isNetworkEnabled) {
            // no connection, don't invoke service just use cache
            inFlightIds.keys.removeAll(filteredIds)
            if (log.enabled) {
                log.debug("not fetching activity for ${filteredIds.size} items, no connection")
            }
            // Claims are released before reading the cache, so a later call can still fetch these
            // ids once on wifi.
            fetchFromCache(filteredIds, onFetchSuccess)
            return
        } else if (!FlipboardManager.instance.networkMonitor.isWifiConnected) {
            // on an expensive connection, don't invoke service just use cache
            inFlightIds.keys.removeAll(filteredIds)
            if (log.enabled) {
                log.debug("not fetching activity for ${filteredIds.size} items, no wifi")
            }
            fetchFromCache(filteredIds, onFetchSuccess)
            return
        } else {
            // If we have a connection and are not trying to limit fetching then
            // request from the server
            if (log.enabled) {
                log.debug("fetching activity for ${filteredIds.size} items")
            }
            // issue network request fetching activity
            FlipboardManager.instance.flapClient.api.getActivity(filteredIds)
                    .subscribeOnIo()
                    .doOnNext { result ->
                        if (result != null) {
                            // if response is successful store in cache
                            cacheResult(this, result)
                            // and pass the result on
                            onFetchSuccess(result)
                        }
                    }
                    .doAfterTerminate {
                        // after 1 seconds remove from in-flight
                        FlipboardManager.instance.postDelayed(1000) {
                            inFlightIds.keys.removeAll(filteredIds)
                        }
                    }
                    .subscribe(SubscriberAdapter<CommentaryResult?>())

        }
    }

    /**
     * Cached ids get a ttl of 60 s. Uncached ids get a placeholder with a ttl of 10 s, so it
     * expires sooner. Cached JSON that fails to parse is dropped.
     */
    private fun fetchFromCache(filteredIds: List<String>, onFetchSuccess: (result: CommentaryResult) -> Unit) {
        if (filteredIds.isEmpty()) {
            return
        }
        var cacheCount = 0
        val commentaryItems = filteredIds.asSequence().map {
            val cachedJson = cache[it]
            if (cachedJson != null) {
                Json.fromJson(cachedJson, CommentaryResult.Item::class.java)?.apply {
                    ttl = 60
                    cacheCount++
                }
            } else {
                CommentaryResult.Item.make().apply {
                    id = it
                    ttl = 10
                }
            }
        }.filterNotNull().toList()

        if (cacheCount > 0) {
            if (log.enabled) {
                log.debug("found $cacheCount cached entries of ${filteredIds.size}")
            }
        }
        CommentaryResult().apply {
            items = commentaryItems
        }.let {
            onFetchSuccess(it)
        }
    }
}
