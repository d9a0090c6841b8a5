/*
 * Keeps each section's feed items, sidebar groups and metadata as JSON on disk, in three separate
 * stores under the app's cache directory, each keyed by the section's remoteid. The save methods
 * write a section's current data, the load and observe methods read it back, and clearSection or
 * clearAll delete it. Each store is created and its directory made the first time it is used, so
 * nothing touches the disk until a method needs that store.
 */
package flipboard.io

import flipboard.iterators.JsonFileStore
import flipboard.iterators.TypeReference
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.persist.DiskPersister
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import java.io.File
import java.util.ArrayList

/**
 * Cache the items in a section
 */
object ItemCache {

    private val itemPersister: DiskPersister by lazy {
        val context = FlipboardManager.instance.application
        DiskPersister(File(context.cacheDir, "item-cache").apply { mkdir() }, JsonFileStore())
    }
    private val sidebarPersister: DiskPersister by lazy {
        val context = FlipboardManager.instance.application
        DiskPersister(File(context.cacheDir, "sidebar-cache").apply { mkdir() }, JsonFileStore())
    }
    /**
     * Unlike the item and sidebar stores this one is public, so code elsewhere can use the
     * metadata store directly.
     */
    val metaPersister: DiskPersister by lazy {
        val context = FlipboardManager.instance.application
        DiskPersister(File(context.cacheDir, "meta-cache").apply { mkdir() }, JsonFileStore())
    }

    /**
     * Saves the contents of a section to the disk cache, as a json file.
     */
    fun saveItems(section: Section?, trimToLimit: Boolean) {
        // Any exception from the tracing call is swallowed, so tracing can never stop the save
        // itself.
        try {
            ActivityUtils.beginSection("ItemCache:saveItemsToDisk")
        } catch (e: Exception) {
        }

        // A null or empty section returns early, so it never overwrites an existing cache entry.
        if (section == null || section.items.isEmpty()) {
            return
        }

        val config = ConfigLoader.loadCurrentConfig()
        val maxSavedItemCount = config.maxSavedItemCount

        var itemsToCache: List<FeedItem> = section.items
        if (trimToLimit) {
            // count until we hit a certain number (maxSavedItemCount), groups counting their sub-items
            var count = 0
            // takeWhile stops at the first item that pushes the count past the limit, and nothing
            // after it is kept. With a limit of 5 and items plain, group of 3, plain, plain, the
            // running counts are 1, 4, 5, 6, so the first three are saved. A group whose items are
            // null counts as 1.
            itemsToCache = itemsToCache.takeWhile {
                count += if (it.isGroup) it.items?.size ?: 1 else 1
                count <= maxSavedItemCount
            }
        }

        val cachedSectionId = section.sectionMeta.remoteid
        itemPersister.save(cachedSectionId, itemsToCache)
    }

    fun clearSection(target: Section?) {
        try {
            ActivityUtils.beginSection("ItemCache:clear")
        } catch (e: Exception) {
        }
        // A null target does nothing; otherwise the section's entry is removed from all three
        // stores.
        target?.let {
            itemPersister.remove(it.sectionMeta.remoteid)
            sidebarPersister.remove(it.sectionMeta.remoteid)
            metaPersister.remove(it.sectionMeta.remoteid)
        }
    }

    fun loadItems(target: Section?): List<FeedItem> {
        // A null section gives an empty mutable list and never reads the disk.
        if (target == null) return mutableListOf()
        val remoteId = target.sectionMeta.remoteid
        return readItemsFromDisk(remoteId)
    }

    fun readItemsFromDisk(remoteId: String?): List<FeedItem> {
        try {
            ActivityUtils.beginSection("ItemCache:readItemsFromDisk")
        } catch (e: Exception) {
        }
        // The anonymous subclass keeps the generic type ArrayList<FeedItem> so the loader can
        // rebuild FeedItem objects instead of untyped maps.
        val type = object : TypeReference<ArrayList<FeedItem>>() {}
        // A null remoteId, or a load that returns null, both give an empty list.
        return remoteId?.let { itemPersister.load<MutableList<FeedItem>>(it, type.type) } ?: emptyList()
    }

    fun observeItems(target: Section): Observable<List<FeedItem>> {
        // Emits the one section and loads it on the IO scheduler; unlike observeSidebar, the
        // result is not moved to the main thread.
        return Observable.from(arrayOf(target))
                .subscribeOnIo()
                .map { loadItems(it) }
    }

    fun saveSidebar(target: Section?) {
        try {
            ActivityUtils.beginSection("ItemCache:saveSidebarToDisk")
        } catch (e: Exception) {
        }
        if (target != null) {
            sidebarPersister.save(target.sectionMeta.remoteid, target.sidebarGroups)
        }
    }

    fun observeSidebar(target: Section): Observable<List<SidebarGroup>> {
        return Observable.just(target.sectionMeta.remoteid)
                .map {
                    // A missing sidebar entry becomes an empty list, so subscribers never get
                    // null.
                    sidebarPersister.load<List<SidebarGroup>>(it,
                            SidebarGroupListType().type) ?: emptyList()
                }
                .subscribeOnIo()
                .observeOnMainThread()
    }

    fun saveMeta(target: Section?) {
        try {
            ActivityUtils.beginSection("ItemCache:saveMetaToDisk")
        } catch (e: Exception) {
        }
        target?.let {
            metaPersister.save(target.sectionMeta.remoteid, target.meta())
        }
    }

    fun clearAll() {
        itemPersister.clear()
        sidebarPersister.clear()
        metaPersister.clear()
    }

    /**
     * Type token used by observeSidebar to read the stored list back as SidebarGroup objects.
     */
    class SidebarGroupListType internal constructor() : TypeReference<ArrayList<SidebarGroup>>()

}
