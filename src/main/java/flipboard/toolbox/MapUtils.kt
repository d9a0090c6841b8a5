package flipboard.toolbox

import com.google.gson.GsonBuilder
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Small helpers over strings and maps.
 */
object MapUtils {
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun deleteRecursive(file: File) = file.deleteRecursively()

    @JvmStatic
    fun directorySize(directory: File): Long = directory.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /**
     * A size for people to read: "512 B", "1.5 KB", "20.0 MB".
     */
    @JvmStatic
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        val units = "KMGT"
        var value = bytes / 1024.0
        var unit = 0
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f %sB", value, units[unit])
    }

    /**
     * Drops the cache kept where the user chose not to keep it.
     */
    @JvmStatic
    fun setCacheLocation(unused: File?) {
        unused?.deleteRecursively()
    }

    /** The value under key, as a string; null when there is none. */
    @JvmStatic
    fun getString(map: Map<*, *>, key: String): String? = map[key]?.toString()

    @JvmStatic
    fun isNullOrEmpty(s: String?) = s.isNullOrEmpty()

    /** Whether email is not an email address. */
    @JvmStatic
    fun isInvalidEmail(email: String) = !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()

    /**
     * The map under key; a new empty one when there is none.
     */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun getMap(map: Map<String, Any?>, key: String): MutableMap<String, Any?> = (map[key] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun subMap(map: Map<String, Any?>, key: String): MutableMap<String, String>? = (map[key] as? Map<String, String>)?.toMutableMap()

    /**
     * A name to show for an id: "google_reader" gives "Google reader".
     */
    @JvmStatic
    fun toDisplayName(id: String?): String? = id?.replace('_', ' ')?.replaceFirstChar { it.uppercaseChar() }

    /**
     * Every field of obj and its value, as indented JSON.
     */
    @JvmStatic
    fun describe(obj: Any): String = GsonBuilder().setPrettyPrinting().create().toJson(obj)
}
