package flipboard.gui.section

import flipboard.model.FeedItem

object SectionItems {
    /** The first post whose image is large enough to lead a page, if any. */
    @JvmStatic
    fun findFeaturedItem(items: List<FeedItem>): FeedItem? = items.firstOrNull { it.isPost && it.availableImage?.canShowOnCover() == true }
}
