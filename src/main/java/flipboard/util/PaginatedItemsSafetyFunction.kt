/*
 * Predicate for paginated items: an item with its own ad and keys passes only if every listed item
 * is safe for that ad; any other item must be safe for the ad in ref, or passes when ref has none.
 */
package flipboard.util

import flipboard.model.FeedItem
import kotlin.jvm.internal.Ref

class PaginatedItemsSafetyFunction(
    private val items: List<FeedItem>,
    private val ref: Ref.ObjectRef<FeedItem?>
) : Function1<FeedItem, Boolean> {
    override fun invoke(item: FeedItem): Boolean {
        val adHolder = item.adHolder
        val keys = adHolder?.brandSafetyKeys
        if (adHolder != null && keys != null) return items.all { with(BrandSafetyChecker) { it.isBrandSafe(adHolder.ad, keys) } }
        val adKeys = ref.element?.adHolder?.brandSafetyKeys
        val ad = ref.element?.flintAd
        return if (ad != null && adKeys != null) with(BrandSafetyChecker) { item.isBrandSafe(ad, adKeys) } else true
    }
}
