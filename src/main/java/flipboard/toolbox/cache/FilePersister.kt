/*
 * Turns each key into a file of that name under directory, and leaves the contents of each file to
 * the store. Keys are used as file names just as they are.
 */
package flipboard.toolbox.cache

import java.io.File
import java.lang.reflect.Type

/**
 * Keeps each object in a file of its own, named by its key, in directory.
 */
class FilePersister(private val directory: File, private val store: FileObjectStore) : Persister {
    private fun file(key: String) = File(directory, key)

    override fun save(key: String, `object`: Any) = store.write(file(key), `object`)

    override fun <T> load(key: String, type: Class<T>): T? = store.read(file(key), type)

    override fun <T> load(key: String, type: Type): T? = store.read<T>(file(key), type)

    override fun remove(key: String) {
        file(key).delete()
    }

    override fun clear() {
        // When listFiles gives null, as for a missing directory, nothing is deleted.
        directory.listFiles()?.forEach { it.delete() }
    }

    /**
     * Maps each file name to what the store reads from that file, or to the file's length in bytes
     * when the read gives null.
     */
    override fun getDump(): Map<String, Any> =
            directory.listFiles()?.associate { it.name to (store.read(it, Any::class.java) ?: it.length()) } ?: emptyMap()
}
