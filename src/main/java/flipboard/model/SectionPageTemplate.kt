/*
 * Page layout template with dp size limits, a frequency limit and item rectangles, plus an
 * optional landscape set; callers pick areas and first-page eligibility by orientation, and each
 * Area swaps axes for portrait.
 */
package flipboard.model

class SectionPageTemplate constructor(
    val name: String,
    val description: String,
    val types: List<String>,
    val minWidthDp: Int = 0,
    val minHeightDp: Int = 0,
    val maxWidthDp: Int = Int.MAX_VALUE,
    val maxHeightDp: Int = Int.MAX_VALUE,
    val maxFrequency: Float = 0f,
    val areas: List<Area>,
    val areasLandscape: List<Area>? = null,
    val allowedAsFirstPage: Boolean = false,
    val allowedAsFirstPageForPriorityOrdered: Boolean = false,
    val tweetList: Boolean = false
) {
    /**
     * Total number of items displayed by this template.
     */
    val numberOfItems: Int
        get() = areas.size

    /**
     * Rectangles in this template.
     */
    fun getAreas(isLandscape: Boolean) = if (!isLandscape || areasLandscape == null) areas else areasLandscape

    /**
     * && binds before ||, so the priority-ordered flag allows first page in either orientation,
     * while allowedAsFirstPage counts only in portrait.
     */
    fun isAllowedAsFirstPage(isLandscape: Boolean) =
        allowedAsFirstPage && !isLandscape || allowedAsFirstPageForPriorityOrdered

    /**
     * A rectangle in the template.
     */
    class Area constructor(
        val x: Float,
        val y: Float,
        val width: Float,
        val height: Float,
        val fullBleedPortrait: Boolean = false,
        val fullBleedLandscape: Boolean = false,
        val landscapeArea: Boolean = false
    ) {
        // Used to adjust sizes and positions when templates are rotated.

        fun getWidth(isLandscape: Boolean) = if (isLandscape || landscapeArea) width else height

        /**
         * Portrait without landscapeArea swaps axes: Area(x=0.1, y=0.5, width=0.3, height=0.6)
         * gives width 0.6, height 0.3, x 0.5, y 0.1.
         */
        fun getHeight(isLandscape: Boolean) = if (isLandscape || landscapeArea) height else width

        fun getX(isLandscape: Boolean) = if (isLandscape || landscapeArea) x else y

        fun getY(isLandscape: Boolean) = if (isLandscape || landscapeArea) y else x
    }
}
