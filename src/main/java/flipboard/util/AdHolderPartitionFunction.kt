/*
 * Splits items: one whose ad holder has brand safety keys replaces ref's element, and every other
 * item is appended to list.
 */
package flipboard.util

import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref

class AdHolderPartitionFunction(private val ref: Ref.ObjectRef<FeedItem?>, private val list: MutableList<FeedItem>) :
        Function1<FeedItem, Unit> {
    override fun invoke(item: FeedItem) {
        if (item.adHolder?.brandSafetyKeys != null) {
            ref.element = item
        } else {
            list.add(item)
        }
    }
}
