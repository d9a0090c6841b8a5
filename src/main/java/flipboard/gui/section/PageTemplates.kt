package flipboard.gui.section

import flipboard.model.SectionPageTemplate
import flipboard.model.SectionPageTemplate.Area

/**
 * The page templates of the paged section. Areas are given for landscape; in portrait their axes
 * swap, so side-by-side areas stack.
 */
object PageTemplates {
    @JvmField
    val templates = listOf(
            SectionPageTemplate("single", "One item filling the page", listOf("item"),
                    areas = listOf(Area(0f, 0f, 1f, 1f, fullBleedPortrait = true, fullBleedLandscape = true)),
                    allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true),
            SectionPageTemplate("two", "Two items side by side", listOf("item", "item"),
                    areas = listOf(Area(0f, 0f, 0.5f, 1f), Area(0.5f, 0f, 0.5f, 1f)),
                    allowedAsFirstPage = true),
            SectionPageTemplate("three", "A large item beside two small ones", listOf("item", "item", "item"),
                    minHeightDp = 480,
                    areas = listOf(Area(0f, 0f, 0.6f, 1f), Area(0.6f, 0f, 0.4f, 0.5f), Area(0.6f, 0.5f, 0.4f, 0.5f)))
    )

    /**
     * The templates that fit a page of widthDp by heightDp.
     */
    @JvmStatic
    fun getAvailableTemplates(widthDp: Int, heightDp: Int) = templates.filter {
        widthDp in it.minWidthDp..it.maxWidthDp && heightDp in it.minHeightDp..it.maxHeightDp
    }
}
