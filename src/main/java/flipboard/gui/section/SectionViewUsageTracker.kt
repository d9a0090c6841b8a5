package flipboard.gui.section

import android.os.SystemClock
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents

/**
 * Tracks the use of a section screen: an enter event when its session starts, and for each period
 * between a resume and a pause the time spent, the items clicked, the time spent on them, how many
 * items were shown and whether the end was reached. With logItemDisplays each item shown is logged
 * once as displayed.
 */
class SectionViewUsageTracker(private val logItemDisplays: Boolean) : SectionViewState() {
    val usage = SectionUsage()
    private var section: Section? = null
    private var navFrom: String? = null

    fun setItemClickCount(count: Int) {
        usage.itemClickCount = count
    }

    fun setItemTimeSpent(timeSpent: Long) {
        usage.itemTimeSpent = timeSpent
    }

    fun start(section: Section, navFrom: String) {
        this.section = section
        this.navFrom = navFrom
        usage.started = true
        UsageEvents.createSectionUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit()
        resume()
    }

    fun resume() {
        usage.isActive = true
        usage.periodStart = SystemClock.elapsedRealtime()
    }

    /**
     * Sends the usage of the running period and begins the next one.
     */
    fun sendUsage(section: Section, navFrom: String) {
        val now = SystemClock.elapsedRealtime()
        UsageEvents.createSectionUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.exit, section)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.time_spent, now - usage.periodStart)
                .set(UsageEvent.CommonEventData.item_click_count, usage.itemClickCount)
                .set(UsageEvent.CommonEventData.item_time_spent, usage.itemTimeSpent)
                .set(UsageEvent.CommonEventData.view_count, usage.shownItems.size)
                .set(UsageEvent.CommonEventData.reached_end, usage.reachedEnd)
                .submit()
        usage.periodStart = now
        usage.itemClickCount = 0
        usage.itemTimeSpent = 0
    }

    /**
     * Ends the session, sending what the running period has not sent yet.
     */
    fun end() {
        val section = section
        val navFrom = navFrom
        if (usage.isActive && section != null && navFrom != null) {
            sendUsage(section, navFrom)
        }
        usage.isActive = false
        usage.started = false
    }

    fun trackItemViewed(section: Section, item: FeedItem?, navFrom: String) {
        if (item != null && usage.shownItems.add(item) && logItemDisplays) {
            UsageEvents.logItemDisplay(section, item, navFrom)
        }
    }
}
