/*
 * Holds an optional companion ad and a position index whose negative values mark placement around
 * the promoted item.
 */
package flipboard.model

import flipboard.iterators.BaseModel

class CompanionAds(
    val companion_ad: Ad?
) : BaseModel() {
    private var index: Int = 0

    /**
     * Positive stored values shift down by one (3 gives 2), while 0 and negatives pass through
     * unchanged.
     */
    fun getIndex(): Int {
        if (index > 0) return index - 1
        return index
    }

    /**
     * True only for -2 or -1, so -3 counts as inside.
     */
    fun isOutsideCarousel(): Boolean {
        return getIndex() == INDEX_BEFORE_PROMOTED_ITEM || getIndex() == INDEX_AFTER_PROMOTED_ITEM
    }

    companion object {
        const val INDEX_BEFORE_PROMOTED_ITEM = -2
        const val INDEX_AFTER_PROMOTED_ITEM = -1
        const val INDEX_LAST_CAROUSEL_ITEM = -3
    }
}
