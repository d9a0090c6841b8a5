package flipboard.toolbox

/**
 * Small helpers over strings and maps.
 */
object MapUtils {
    @JvmStatic
    fun isNullOrEmpty(s: String?) = s.isNullOrEmpty()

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
}
