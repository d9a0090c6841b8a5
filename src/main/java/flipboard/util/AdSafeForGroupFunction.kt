/*
 * Wraps BrandSafetyChecker.isAdSafeForGroup as a predicate that checks each item's ad against the
 * fixed group.
 */
package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.FeedItem

class AdSafeForGroupFunction(private val group: Group) : Function1<FeedItem, Boolean> {
    override fun invoke(item: FeedItem): Boolean {
        return BrandSafetyChecker.isAdSafeForGroup(item, group)
    }
}
