/*
 * Measures how long a post was on screen, from a caller-supplied start time until the hosting
 * FlipboardActivity reports leaving. On leave it first publishes an ItemTimeEvent on
 * SectionViewState.sectionEventBus, then builds, fills and submits an item "viewed" usage event
 * carrying the same duration.
 */
package flipboard.gui.section

import android.os.SystemClock
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents

class ItemViewedCallback(startTime: Long,
                         private val section: Section,
                         private val item: PostItem<FeedItem>) : FlipboardActivity.OnLeaveListener {
    private val startTime: Long

    init {
        this.startTime = startTime
    }

    override fun onLeave() {
        // startTime must come from SystemClock.elapsedRealtime, whose millisecond clock ignores
        // wall-clock changes; for example, a start of 10000 and a leave at 13500 gives 3500 ms.
        val timeSpent = SystemClock.elapsedRealtime() - startTime

        SectionViewState.sectionEventBus.publish(ItemTimeEvent(section.meta.remoteid, timeSpent))

        // send usage event
        val usageEvent = UsageEvents.createItemUsageEvent(
                UsageEvent.EventCategory.item,
                UsageEvent.EventAction.viewed, section, item.legacyItem, null)
        // Only posts also record a method value from getVideoCaptionStyle.
        if (item.legacyItem.isPost) {
            usageEvent[UsageEvent.CommonEventData.method] = UsageEvents.videoCaptionStyle(item.legacyItem)
        }
        // time_spent is set after the optional method value and before submit, so the submitted
        // event carries it.
        usageEvent.set(UsageEvent.CommonEventData.time_spent, timeSpent)
        usageEvent.submit()
    }
}
