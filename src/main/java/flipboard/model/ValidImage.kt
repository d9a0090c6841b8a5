package flipboard.model

/**
 * Describes an image to be displayed.
 *
 * @property originalWidth the image's original width.
 * @property originalHeight the image's original height.
 * @property attribution the text attribution for the image.
 * @property canSaveImage whether the user is allowed to save the image.
 * @property dominantColors the dominant colors to use for blending in images.
 * @property isStill whether the image is still, or animated (e.g. a gif).
 * @property focus the focal point of the image.
 * @property noCrop if true the image should not be cropped.
 */
class ValidImage private constructor(
        private val smallURL: String? = null,
        private val mediumURL: String? = null,
        private val largeURL: String? = null,
        private val xlargeURL: String? = null,
        var originalWidth: Int = DEFAULT_WIDTH,
        var originalHeight: Int = DEFAULT_HEIGHT,
        var attribution: String? = null,
        var canSaveImage: Boolean = true,
        val dominantColors: IntArray = IntArray(0),
        val isStill: Boolean = true,
        val focus: Focus? = null,
        val noCrop: Boolean = false
) {

    enum class Size {
        S, M, L, XL
    }

    private class ImageWithSize(val url: String, val width: Int, val height: Int)

    /**
     * Kept in ascending order S, M, L, XL, so the first match in getBestFitUrl is the smallest
     * variant that fits and last() is the largest.
     */
    private val sortedAvailableImages: List<ImageWithSize> by lazy {
        if (originalWidth > 0 && originalHeight > 0) {
            listOfNotNull(
                    wrap(smallURL, Size.S),
                    wrap(mediumURL, Size.M),
                    wrap(largeURL, Size.L),
                    wrap(xlargeURL, Size.XL)
            )
        } else {
            // Without positive dimensions no scaled size can be computed, so only one entry is
            // used. first() relies on create rejecting the case where every url is null.
            listOf(ImageWithSize(listOfNotNull(largeURL, mediumURL, smallURL, xlargeURL).first(), originalWidth, originalHeight))
        }
    }

    fun getBestFitUrl(width: Int, height: Int, columns: Float, rows: Float): String {
        // Rows above MAXIMUM_REQUIRED_PPI are capped, which lowers the requirement. Height 1000
        // with 2 rows needs 1000 px, but with 300 rows only 700.
        val requiredHeightInPixel = (height / rows * rows.coerceAtMost(MAXIMUM_REQUIRED_PPI)).toInt()
        val requiredWidthInPixel = (width / columns * columns.coerceAtMost(MAXIMUM_REQUIRED_PPI)).toInt()
        val image = sortedAvailableImages.firstOrNull { it.width >= requiredWidthInPixel && it.height >= requiredHeightInPixel }
        // When no variant is big enough, the largest one is used.
        return image?.url ?: sortedAvailableImages.last().url
    }

    fun getLargestAvailableUrl() = sortedAvailableImages.last().url

    /**
     * @return null if the url is null or blank, otherwise the url with its size scaled down to fit the maximum
     * dimension of [size].
     */
    private fun wrap(url: String?, size: Size): ImageWithSize? {
        if (url == null || url.isBlank()) return null
        var targetWidth = originalWidth
        var targetHeight = originalHeight
        // XL is never scaled and keeps the original size.
        val maxDimension = when (size) {
            Size.S -> MAXIMUM_IMAGE_DIMENSION_SMALL
            Size.M -> MAXIMUM_IMAGE_DIMENSION_MEDIUM
            Size.L -> MAXIMUM_IMAGE_DIMENSION_LARGE
            else -> return ImageWithSize(url, targetWidth, targetHeight)
        }
        // This is float division, and the tighter side wins. A 1200x1600 image at M (500) gives
        // min(0.4167, 0.3125) = 0.3125, so 375x500. Only called with positive dimensions.
        val zoomRatio = (maxDimension / originalWidth).coerceAtMost(maxDimension / originalHeight)
        if (zoomRatio >= 1.0f) {  // don't scale small image
            targetWidth = originalWidth
            targetHeight = originalHeight
        } else {
            // Adding 0.5 before truncating rounds to the nearest pixel.
            targetWidth = (originalWidth * zoomRatio + 0.5F).toInt()
            targetHeight = (originalHeight * zoomRatio + 0.5F).toInt()
        }

        return ImageWithSize(url, targetWidth, targetHeight)
    }

    /**
     * Indicates if the image should be treated as a landscape image.
     * @return true if image is landscape.
     */
    fun isLandscape(): Boolean = aspectRatio() >= 1.6f

    /**
     * Non-positive dimensions give 0, so isLandscape is false for them.
     */
    fun aspectRatio(): Float {
        return (if (originalWidth > 0 && originalHeight > 0) {
            originalWidth * 1.0f / originalHeight
        } else {
            0.0f
        })
    }

    companion object {

        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240.0F
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500.0F
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024.0F
        private const val MAXIMUM_REQUIRED_PPI = 210.0F
        private const val DEFAULT_WIDTH = 1200
        private const val DEFAULT_HEIGHT = 1600

        /**
         * @return null if none of the urls is set.
         */
        fun create(
                smallURL: String? = null,
                mediumURL: String? = null,
                largeURL: String? = null,
                xlargeURL: String? = null,
                originalWidth: Int = DEFAULT_WIDTH,
                originalHeight: Int = DEFAULT_HEIGHT,
                attribution: String? = null,
                canSaveImage: Boolean = true,
                dominantColors: IntArray = IntArray(0),
                isStill: Boolean = true,
                focus: Focus? = null,
                noCrop: Boolean = false
        ): ValidImage? {
            // Only the all-null case is rejected. Blank urls pass here and are dropped later by
            // wrap.
            if ((smallURL ?: mediumURL ?: largeURL ?: xlargeURL) == null) {
                return null
            }
            return ValidImage(smallURL, mediumURL, largeURL, xlargeURL, originalWidth, originalHeight, attribution,
                    canSaveImage, dominantColors, isStill, focus, noCrop)
        }
    }
}
