/*
 * Predicate that checks an item against the first ad of the fixed group; a group item fails when
 * it has no children and otherwise needs every child to pass.
 */
package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.FeedItem

class GroupSafetyFunction(private val group: Group) : Function1<FeedItem, Boolean> {
    override fun invoke(item: FeedItem): Boolean {
        return if (item.isGroup) {
            item.items?.all {
                BrandSafetyChecker.isSafeAfterPrecedingAd(it, this@GroupSafetyFunction.group)
            } == true
        } else {
            BrandSafetyChecker.isSafeAfterPrecedingAd(item, this@GroupSafetyFunction.group)
        }
    }
}
