/*
 * Submits a click event for an item with its id and type, and its source URL when it is a
 * ValidClickableItem. For any other item the URL is null, so set leaves the key out.
 */
package flipboard.tracking

import flipboard.model.ValidClickableItem
import flipboard.model.ValidItem
import flipboard.toolbox.usage.UsageEvent

/**
 * Records which items the user opens.
 */
object ClickTracker {
    @JvmStatic
    fun track(item: ValidItem<*>) {
        UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.item)
                .set(UsageEvent.CommonEventData.item_id, item.id)
                .set(UsageEvent.CommonEventData.item_type, item.type)
                .set(UsageEvent.CommonEventData.url, (item as? ValidClickableItem<*>)?.sourceUrl)
                .submit()
    }
}
