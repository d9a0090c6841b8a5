package flipboard.ads

/**
 * Sizes for laying out ads and full-page images.
 */
object AdLayoutUtils {
    /**
     * Whether an image of width by height, scaled by scale to cover a screen of screenWidth by
     * screenHeight, loses no more than allowancePx past the screen's edges on either axis.
     */
    @JvmStatic
    fun isImageFitting(width: Int, height: Int, screenWidth: Int, screenHeight: Int, scale: Float, allowancePx: Int) =
            width * scale - screenWidth <= allowancePx && height * scale - screenHeight <= allowancePx
}
