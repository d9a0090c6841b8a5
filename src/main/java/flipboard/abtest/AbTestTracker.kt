package flipboard.abtest

import java.util.concurrent.ConcurrentHashMap

/**
 * The A/B test groups this install is in, reported with every usage event.
 */
object AbTestTracker {
    private val groups = ConcurrentHashMap<String, String>()

    @JvmStatic
    fun recordGroup(experimentId: String, group: String) {
        groups[experimentId] = group
    }

    /** Records the groups the server put the user in, by experiment. */
    @JvmStatic
    fun track(experiments: Map<String, String>?) {
        experiments?.forEach { (experimentId, group) -> recordGroup(experimentId, group) }
    }

    /**
     * "experiment:group" pairs, comma separated.
     */
    @JvmStatic
    fun getRunningExperimentsList(): String = groups.entries.sortedBy { it.key }.joinToString(",") { "${it.key}:${it.value}" }
}
