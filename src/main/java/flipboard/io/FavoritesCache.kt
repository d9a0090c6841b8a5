/*
 * Provides the one persister for favorites data, built on first use over a directory inside the
 * app's files directory, with the key names callers store under.
 */
package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.toolbox.cache.FilePersister
import flipboard.toolbox.cache.LruPersister
import flipboard.iterators.JsonFileStore
import java.io.File

object FavoritesCache {
    val userDataCacheName = "user-data-cache"
    val favoritesKey = "favorites"
    val versionKey = "version"

    val cache by lazy {
        // The result of mkdir is ignored, so an existing directory is reused as it is.
        val directory = File(FlipboardManager.instance.appContext.filesDir, userDataCacheName).apply { mkdir() }
        LruPersister(FilePersister(directory, JsonFileStore()))
    }
}
