package flipboard.service

import flipboard.iterators.Json
import flipboard.model.FeedItem
import flipboard.model.FeedSection
import flipboard.model.SidebarGroup
import flipboard.toolbox.subscribeOnIo
import rx.Observable

/**
 * Loads sections' feeds from the server, a page at a time: each line of the reply is an item, and
 * a last line of type "metadata" describes the section and names the next page.
 */
object FeedUpdater {
    /**
     * Reloads the section from its first page unless it is loading; true when a load started.
     */
    @JvmStatic
    fun refreshSection(section: Section, force: Boolean): Boolean = load(section, false, force)

    @JvmStatic
    fun refreshSections(section: Section, force: Boolean, flags: Int) {
        refreshSection(section, force)
    }

    /**
     * Loads the next page, unless the feed has ended.
     */
    @JvmStatic
    fun loadMore(section: Section) {
        if (!section.endOfFeed) load(section, true, false)
    }

    /**
     * Reloads each of sections from its first page.
     */
    @JvmStatic
    fun updateSections(sections: List<Section>, force: Boolean) {
        sections.forEach { refreshSection(it, force) }
    }

    @Synchronized
    private fun load(section: Section, more: Boolean, force: Boolean): Boolean {
        if (section.isLoading && !force) return false
        val load = ++section.loads
        section.isLoading = true
        section.itemEventBus.publish(Section.ItemEvent.LoadStarted(more))
        if (!more) {
            section.items.clear()
            section.pageKey = null
            section.endOfFeed = false
        }
        Observable.fromCallable {
            FlipboardManager.instance.flapClient.api.updateFeed(section.id, section.pageKey).execute().body()!!.byteStream()
        }.subscribeOnIo().subscribe({ stream ->
            val lines = Json.streamJson(stream, Map::class.java)
            try {
                while (lines.hasNext()) {
                    val line = lines.next() ?: continue
                    // A load that a later one has replaced drops what it brings.
                    if (load != section.loads) return@subscribe
                    if (line["type"] == "metadata") {
                        readMetadata(section, Json.toJson(line))
                    } else {
                        val item = Json.fromJson(Json.toJson(line), FeedItem::class.java) ?: continue
                        section.items.add(item)
                        section.itemEventBus.publish(Section.ItemEvent.ItemAdded(item))
                    }
                }
            } finally {
                lines.close()
            }
            section.isLoading = false
            section.lastUpdateTime = System.currentTimeMillis()
            section.itemEventBus.publish(Section.ItemEvent.ItemsLoaded())
            section.itemEventBus.publish(Section.ItemEvent.LoadFinished())
        }, { error ->
            if (load != section.loads) return@subscribe
            section.isLoading = false
            section.itemEventBus.publish(Section.ItemEvent.LoadFailed(error))
        })
        return true
    }

    private class Metadata {
        var pageKey: String? = null
        var neverLoadMore = false
        var section: FeedSection? = null
        var sidebarGroups: List<SidebarGroup>? = null
    }

    private fun readMetadata(section: Section, json: String) {
        val metadata = Json.fromJson(json, Metadata::class.java) ?: return
        metadata.section?.let { copyMeta(it, section.meta) }
        metadata.sidebarGroups?.let { section.sidebarGroups = it }
        if (section.isGroupMagazine) section.changeEventBus.publish(Section.ChangeEvent.GroupMagazine())
        section.pageKey = metadata.pageKey
        section.endOfFeed = metadata.neverLoadMore || metadata.pageKey == null
    }

    private fun copyMeta(from: FeedSection, to: FeedSection) {
        FeedSection::class.java.fields.filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) }.forEach { it.set(to, it.get(from)) }
    }
}
