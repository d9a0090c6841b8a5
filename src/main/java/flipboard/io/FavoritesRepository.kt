/*
 * Keeps an in-memory set of favorite sections and builds it from a persisted list or from the
 * server, turning each entry into a Section. Add, remove and move requests are sent with the
 * stored version number, and each request that succeeds ends in reloadFavorites, which drops the
 * persisted list before loading again. The stored version also decides whether the persisted list
 * is current enough to skip the network. Loads that reach the server, and responses passed to
 * cacheFavoritesResponse, publish a SectionsUpdate on the event bus. The init block watches those
 * broadcasts to refresh a remote watched file.
 */
package flipboard.io

import flipboard.model.FeedSection
import flipboard.model.TocSection
import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.model.flapresponse.FavoritesResponse
import flipboard.service.FlipboardManager
import flipboard.service.MaxFavoritesReachedException
import flipboard.service.Section
import flipboard.toolbox.events.EventBus
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.iterators.TypeReference
import flipboard.util.DateFormatter
import rx.Observable
import java.util.concurrent.TimeUnit

object FavoritesRepository {
    /**
     * The set is replaced, never mutated; loadFavorites and removeFavorites swap it while holding
     * a lock on this object.
     */
    private var favoriteSections: Set<Section> = emptySet()
    val updates: EventBus<FavoritesUpdate> = EventBus()

    sealed class FavoritesUpdate {
        class SectionsUpdate(val sectionList: List<Section>) : FavoritesUpdate()
        class AddedUpdate(val remoteId: String) : FavoritesUpdate()
        class RemovedUpdate(val remoteId: String) : FavoritesUpdate()
    }

    /**
     * Only a SectionsUpdate holding a magazine whose meta has no rootTopic passes the filter;
     * debounce emits the last update of a burst once a quiet second has passed, so five quick
     * updates cause one refresh, subscribed on the IO scheduler.
     */
    init {
        updates.observe()
                .filter { update -> (update is FavoritesUpdate.SectionsUpdate) && (update.sectionList.any { it.isMagazine() && it.meta.rootTopic == null}) }
                .debounce(1, TimeUnit.SECONDS)
                .doOnNext { FlipboardManager.instance.flapClient.remoteWatchedFile.subscribeOnIo().subscribe(SubscriberAdapter()) }
                .subscribe()
    }

    fun setFavoriteSections(sections: Set<Section>) {
        favoriteSections = sections
    }

    fun getFavoriteSections(): Set<Section> {
        return favoriteSections
    }

    /**
     * The same persister also holds the version entry, and the in-memory set is emptied as well.
     */
    fun clear() {
        FavoritesCache.cache.clear()
        favoriteSections = emptySet()
    }

    /**
     * When no version is stored, the result is 0.
     */
    fun getVersion(): Int = FavoritesCache.cache.load(FavoritesCache.versionKey, Int::class.java) ?: 0

    fun setVersion(version: Int) {
        FavoritesCache.cache.save(FavoritesCache.versionKey, version)
    }

    fun count(): Int {
        return favoriteSections.size
    }

    /**
     * Logged-out users get an empty list and nothing is read. Otherwise the persisted list is used
     * when it exists and its version is at least the stored one: cached version 4 with stored
     * version 4 skips the network, but stored version 5 fetches.
     */
    fun loadFavorites(): Observable<List<Section>> {
        if (FlipboardManager.instance.user.isLoggedIn) {
            // Set only when a network response arrives, so a cache hit or an error fallback
            // publishes nothing.
            var isOnline = false
            return Observable.fromCallable<FavoritesWithVersion?> { loadCachedFavorites() }
                    .subscribeOnIo()
                    .flatMap { cachedFavorites ->
                        if (cachedFavorites != null && cachedFavorites.value != null && cachedFavorites.version >= getVersion()) {
                            Observable.just(cachedFavorites.value)
                        } else {
                            // If the response has no results, the cache and version stay as they
                            // are and the cached list, or an empty one, is used. A network error
                            // gives the same fallback and leaves isOnline false.
                            FlipboardManager.instance.flapClient.network.getFavorites(
                                    FavoritesRepository.getVersion(),
                                    DateFormatter.localTimeSeconds()
                            )
                                    .doOnNext { response ->
                                        val version = response.version
                                        if (response.results != null) {
                                            FavoritesCache.cache.save(FavoritesCache.favoritesKey, FavoritesWithVersion(response.results, version))
                                            FavoritesRepository.setVersion(version)
                                        }
                                        isOnline = true
                                    }
                                    .map { response -> response.results ?: cachedFavorites?.value ?: listOf() }
                                    .onErrorReturn { cachedFavorites?.value ?: listOf() }
                        }
                    }
                    .map { favorites ->
                        val sections = favorites.map {
                            // Find in database cache
                            val section = FlipboardManager.instance.user.findSectionByRemoteId(it.remoteid)
                                    ?: favoriteSections.find { favoriteSection -> favoriteSection.info.remoteid == it.remoteid }
                                    ?: Section(TocSection(it.remoteid).apply {
                                        _private = it._private
                                        service = it.service
                                        title = it.title
                                        description = it.description
                                        image = it.image
                                        feedType = it.feedType
                                        boardId = it.boardId
                                        subsections = it.subsections ?: listOf()
                                        rootTopic = it.rootTopic
                                    })
                            // Lookup order is the user's sections, then the in-memory favorites,
                            // and otherwise a new Section filled from the entry; the id is then
                            // set to the remote id in every case.
                            section.id = section.info.remoteid
                            // Adding to a set skips a section equal to one already present, and
                            // this step never removes entries.
                            synchronized(this) { favoriteSections = favoriteSections + section }
                            // These two fields are copied on every load, even onto sections found
                            // in the user's list, so they follow the latest entry.
                            section.meta.mastheadLogoDark = it.mastheadLogoDark
                            section.meta.isDynamicFeed = it.dynamicFeed
                            return@map section
                        }
                        return@map sections
                    }
                    .doOnNext { sections ->
                        sections.forEach { it.isFavorite = true }
                        // The favorite flag is set on every loaded section, but the broadcast goes
                        // out only for data that came from the server.
                        if (isOnline) updates.publish(FavoritesUpdate.SectionsUpdate(sections))
                    }

        } else {
            return Observable.just(listOf())
        }
    }

    /**
     * Returns null when nothing is stored or when the load or the element check throws, and
     * loadFavorites treats that as a cache miss.
     */
    private fun loadCachedFavorites(): FavoritesWithVersion? {
        val type = object : TypeReference<FavoritesWithVersion>() {}.type
        return try {
            val cachedFavorites: FavoritesWithVersion? = FavoritesCache.cache.load(FavoritesCache.favoritesKey, type)
            // A cached list with null entries is treated as unreadable
            cachedFavorites?.value?.forEach { it as FeedSection }
            cachedFavorites
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The usage event is submitted before the request is built, so it is recorded even if the
     * request fails or is never subscribed.
     */
    fun addFavorite(sectionToAdd: Section, navFrom: String): Observable<List<Section>> {
        trackFavoriteEvent(sectionToAdd, UsageEvent.EventAction.favorite, navFrom)
        val addFavorites = FlipboardManager.instance.flapClient.network
                .addFavorite(getVersion(), sectionToAdd.info.remoteid, sectionToAdd.feedTitle, sectionToAdd.info.imageUrl)
        return refreshFavoritesAfter(addFavorites)
    }

    /**
     * One usage event is sent per section, but a single request carries all of the remote ids.
     */
    fun addFavorites(sectionsToAdd: List<Section>, navFrom: String): Observable<List<Section>> {
        sectionsToAdd.forEach { trackFavoriteEvent(it, UsageEvent.EventAction.favorite, navFrom) }
        var addFavorites = FlipboardManager.instance.flapClient.network
                .addFavorites(getVersion(), sectionsToAdd.map { it.info.remoteid })
        return refreshFavoritesAfter(addFavorites)
    }

    /**
     * Reloads the favorites list after the given AddFavoritesResponse. If the result was not successful, the local version
     * and favorites cache are updated from the response and either an IllegalStateException or a MaxFavoritesReachedException is thrown.
     */
    private fun refreshFavoritesAfter(addFavorites: Observable<AddFavoritesResponse>): Observable<List<Section>> {
        return addFavorites
                .subscribeOnIo()
                .doOnNext { response ->
                    if (!response.success) {
                        val favorites = response.favorites
                        if (favorites != null) {
                            FavoritesCache.cache.save(FavoritesCache.favoritesKey, FavoritesWithVersion(favorites.results, favorites.version))
                            FavoritesRepository.setVersion(favorites.version)
                        }
                        // A throw inside doOnNext reaches the subscriber as onError, so the reload
                        // in flatMap runs only after a successful response.
                        if (response.maxReached) {
                            throw MaxFavoritesReachedException()
                        } else {
                            throw IllegalStateException()
                        }
                    }
                }
                .flatMap { reloadFavorites() }
    }

    /**
     * ad_id is set only when the impression id is positive; ad_type and referring_section_id are
     * set in every case.
     */
    private fun trackFavoriteEvent(section: Section, action: UsageEvent.EventAction, navFrom: String) {
        UsageEvent.create(action, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.section_id, section.info.remoteid)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.type, section.info.feedType)
            if (section.adImpressionID > 0) {
                set(UsageEvent.CommonEventData.ad_id, section.adImpressionID)
            }
            set(UsageEvent.CommonEventData.ad_type, section.adFiller);
            set(UsageEvent.CommonEventData.referring_section_id, section.parentSectionId)
        }.submit()
    }

    /**
     * The request carries section.id rather than info.remoteid. loadFavorites sets id to the
     * remote id, so sections loaded through it send matching values.
     */
    fun removeFavorites(sectionsToRemove: Iterable<Section>, navFrom: String): Observable<List<Section>> {
        sectionsToRemove.forEach { trackFavoriteEvent(it, UsageEvent.EventAction.unfavorite, navFrom) }

        return FlipboardManager.instance.flapClient.network.removeFavorites(getVersion(), sectionsToRemove.map { it.id })
                .subscribeOnIo()
                .doOnNext {
                    // Sections leave the in-memory set only when the server reports success, and
                    // this happens before the reload starts.
                    if (it.success) {
                        synchronized(this) {
                            favoriteSections = favoriteSections - sectionsToRemove
                        }
                    }
                }
                .flatMap { reloadFavorites() }
    }

    /**
     * The indices go to the server as given. No local reorder happens; the new order comes from
     * the reload.
     */
    fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<List<Section>> {
        return FlipboardManager.instance.flapClient.network.moveFavorite(getVersion(), fromIndex, toIndex)
                .subscribeOnIo()
                .flatMap { reloadFavorites() }
    }

    /**
     * For each response with results, the list and version are saved, and then a separate
     * loadFavorites is started whose result is published. That load sees a cached version equal to
     * the stored one, so it normally takes the cache path, and its own internal publish is
     * skipped.
     */
    fun cacheFavoritesResponse(response: Observable<FavoritesResponse>): Observable<FavoritesResponse> {
        return response.doOnNext {
            if (it.results != null) {
                FavoritesCache.cache.save(FavoritesCache.favoritesKey, FavoritesWithVersion(it.results, it.version))
                FavoritesRepository.setVersion(it.version)
                loadFavorites().doOnNext { updates.publish(FavoritesUpdate.SectionsUpdate(it)) }.subscribe(SubscriberAdapter())
            }
        }
    }

    fun getCacheData(): Map<String, Any> {
        return FavoritesCache.cache.dump
    }

    /**
     * Removing the favorites entry forces loadFavorites past the cache to the network. If that
     * request fails, no cached copy remains, so the result is an empty list.
     */
    fun reloadFavorites(): Observable<List<Section>> {
        FavoritesCache.cache.remove(FavoritesCache.favoritesKey)
        return loadFavorites()
    }

    /**
     * Searches only the in-memory set, which stays empty until a load or setFavoriteSections fills
     * it.
     */
    fun findSection(sectionId: String): Section? {
        return favoriteSections.find { section -> section.matchesId(sectionId) }
    }

    fun containsSection(section: Section): Boolean {
        return favoriteSections.any { it.isSameSection(section) }
    }

}
