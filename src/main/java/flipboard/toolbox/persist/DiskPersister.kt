package flipboard.toolbox.persist

import flipboard.iterators.JsonFileStore
import flipboard.toolbox.cache.FilePersister
import java.io.File

/**
 * Keeps objects as JSON files on disk.
 */
class DiskPersister(directory: File, store: JsonFileStore) : flipboard.toolbox.cache.Persister by FilePersister(directory, store)
