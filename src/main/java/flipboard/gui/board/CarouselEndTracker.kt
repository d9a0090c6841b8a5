package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent

/**
 * Counts the user reaching the end of the home carousel, its page for making a board.
 */
object CarouselEndTracker {
    fun onEndReached() {
        UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "home_carousel_end")
                .submit()
    }
}
