package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The use of one section screen. The session runs from start to end; it is active while a period
 * runs whose usage has not been sent yet. The counts cover the current period, reachedEnd and the
 * shown items the whole screen.
 */
class SectionUsage {
    var started = false
    var isActive = false
    var periodStart = 0L
    var itemClickCount = 0
    var itemTimeSpent = 0L
    var reachedEnd = false
    val shownItems = HashSet<FeedItem>()

    companion object {
        /**
         * Sends the usage of the period that ends now; the session goes on at the next resume.
         */
        @JvmStatic
        fun pause(tracker: SectionViewUsageTracker, section: Section, navFrom: String) {
            if (tracker.usage.isActive) {
                tracker.sendUsage(section, navFrom)
                tracker.usage.isActive = false
            }
        }
    }
}
