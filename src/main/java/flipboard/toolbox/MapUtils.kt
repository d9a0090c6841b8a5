package flipboard.toolbox

/**
 * Small helpers over strings and maps.
 */
object MapUtils {
    /**
     * A name to show for an id: "google_reader" gives "Google reader".
     */
    @JvmStatic
    fun toDisplayName(id: String?): String? = id?.replace('_', ' ')?.replaceFirstChar { it.uppercaseChar() }
}
