/*
 * Holds one picture's URLs in up to four sizes, its original pixel dimensions and a
 * comma-separated hints string, and answers layout questions from them. Dominant colors and the
 * focus point are parsed from the hints on first use and then cached in transient fields, which
 * are left out of serialization. URL choice goes through sortedAvailableImages, which is ordered
 * from small to extra-large. getBestFitUrl walks that list and calls isSizeLargeEnough for each
 * entry. That check first fills the cached scaled dimensions through initScaledDimensions, then
 * compares them with the requested size adjusted for screen density.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import flipboard.iterators.BaseModel
import flipboard.toolbox.ActivityUtils
import kotlin.math.min

data class Image(
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val videoURL: String? = null,
    var original_width: Int = 0,
    var original_height: Int = 0,
    var original_hints: String? = null,
    var original_features: String? = null,
    var attribution: String? = null,
    var canSaveImage: Boolean = true
) : BaseModel() {

    companion object {
        /**
         * Caps on the longer side of the S, M and L renditions, used to estimate their pixel
         * dimensions from the original size.
         */
        private const val MAXIMUM_IMAGE_DIMENSION_SMALL: Int = 240
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM: Int = 500
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE: Int = 1024
        /**
         * Screens denser than this many pixels per inch are only asked for this density, so very
         * dense displays don't force larger files.
         */
        private const val MAXIMUM_REQUIRED_PPI: Float = 210f
    }

    enum class Size { NA, S, M, L, XL }

    @Transient
    var drawable: Drawable? = null
    @Transient
    private var focus: PointF? = null
    @Transient
    private var scaledDimensionsCalculated: Boolean = false
    @Transient
    private var smallWidth = -1
    @Transient
    private var smallHeight = -1
    @Transient
    private var mediumWidth = -1
    @Transient
    private var mediumHeight = -1
    @Transient
    private var largeWidth = -1
    @Transient
    private var largeHeight = -1

    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        listOfNotNull(
            smallURL?.takeIf { !it.isBlank() }?.let { Pair(it, Size.S) },
            mediumURL?.takeIf { !it.isBlank() }?.let { Pair(it, Size.M) },
            largeURL?.takeIf { !it.isBlank() }?.let { Pair(it, Size.L) },
            xlargeURL?.takeIf { !it.isBlank() }?.let { Pair(it, Size.XL) }
        )
    }

    @delegate:Transient
    val dominantColors: IntArray by lazy {
        // Example: hints "domcolor-ff0000-00ff00,graphic" yield the substring "ff0000-00ff00",
        // which gives two colors parsed as "#ff0000" and "#00ff00".
        val searchKey = "domcolor-"
        val domColorStart = original_hints?.indexOf(searchKey) ?: -1
        if (domColorStart >= 0) {
            var domColorEnd = original_hints!!.indexOf(",", domColorStart)
            if (domColorEnd == -1) {
                domColorEnd = original_hints!!.length
            }
            original_hints!!.substring(domColorStart + searchKey.length, domColorEnd)
                .split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                .map { Color.parseColor("#$it") }.toIntArray()
        } else {
            intArrayOf()
        }
    }

    fun hasValidDimensions() = original_width > 0 && original_height > 0
    fun getNumPixels(): Int = original_width * original_height
    fun isGraphic() = original_hints?.contains("graphic") == true
    fun noCrop() = original_hints?.contains("nocrop") == true
    fun isStill() = original_hints?.contains("still") == true
    /**
     * Null hints allow full bleed; otherwise any of the three markers blocks it, matched as
     * substrings anywhere in the hints.
     */
    fun canShowFullBleed() = original_hints == null ||
            !original_hints!!.contains("graphic") &&
            !original_hints!!.contains("tiny") &&
            !original_hints!!.contains("nocrop")

    /*
     * Returns the PointF encoded in the "focus-Xcoord-Ycoord" item in original_hints, or null if not present.
     */
    fun getFocus(): PointF? {
        // Only a successful parse is cached, so when the marker is absent or malformed the hints
        // are searched again on every call.
        if (focus != null) {
            return focus
        }
        val hints = original_hints ?: return null
        val start = hints.indexOf("focus-")
        if (start >= 0) {
            try {
                val xStart = start + "focus-".length
                val xEnd = hints.indexOf('-', xStart)
                val yStart = xEnd + 1
                val yEnd = hints.indexOf(',', yStart)
                val xCoord = hints.substring(xStart, xEnd).toInt()
                val yCoord = hints.substring(yStart, if (yEnd < 0) hints.length else yEnd).toInt()
                // Coordinates are normalized by the original size, so "focus-300-150" on a 600x300
                // image gives (0.5, 0.5).
                focus = PointF(xCoord.toFloat() / original_width, yCoord.toFloat() / original_height)
            } catch (e: NumberFormatException) {
                return null
            }
        }
        return focus
    }

    fun isValid() = hasValidUrl() || drawable != null

    fun hasValidUrl() = sortedAvailableImages.isNotEmpty()

    fun getSmallestAvailableUrl(): String? = sortedAvailableImages.firstOrNull()?.first

    /**
     * NA when no URL is available; NA orders below S, so canShowOnCover is then false.
     */
    private val largestAvailableSize: Size
        get() = sortedAvailableImages.lastOrNull()?.second ?: Size.NA

    fun getLargestAvailableUrl(): String? = sortedAvailableImages.lastOrNull()?.first

    /**
     * Uses enum declaration order, so this is true only when an M, L or XL URL exists.
     */
    fun canShowOnCover(): Boolean = largestAvailableSize > Size.S

    /**
     * Prefers medium, then large, then small, never xlarge; unlike sortedAvailableImages, it does
     * not skip blank strings.
     */
    val image: String?
        get() = mediumURL ?: largeURL ?: smallURL

    /**
     * Invalid dimensions give a ratio of 0, so such images are never landscape.
     */
    fun isLandscape(): Boolean = aspectRatio() >= 1.6f

    fun aspectRatio(): Float {
        val imageWidth = original_width
        val imageHeight = original_height
        return when {
            imageWidth > 0 && imageHeight > 0 -> imageWidth * 1.0f / imageHeight
            else -> 0.0f
        }
    }

    /**
     * Returns the smallest size that passes the check, else the largest available URL, or null
     * when none exist.
     */
    fun getBestFitUrl(width: Int, height: Int): String? =
        sortedAvailableImages.firstOrNull { (_, size) -> isSizeLargeEnough(size, width, height) }
            ?.first ?: getLargestAvailableUrl()

    private fun isSizeLargeEnough(size: Size, width: Int, height: Int): Boolean {
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }
        val xdpi = ActivityUtils.displayMetrics.xdpi
        val ydpi = ActivityUtils.displayMetrics.ydpi
        // Converts requested pixels to inches and then multiplies by the capped density: 840 px at
        // 420 dpi is 2 inches, times 210, so 420 px are needed.
        val minHeight = ((height / ydpi) * min(MAXIMUM_REQUIRED_PPI, ydpi)).toInt()
        val minWidth = ((width / xdpi) * min(MAXIMUM_REQUIRED_PPI, xdpi)).toInt()
        // XL has no estimated dimensions and is always treated as large enough.
        return when (size) {
            Size.S -> smallWidth >= minWidth && smallHeight >= minHeight
            Size.M -> mediumWidth >= minWidth && mediumHeight >= minHeight
            Size.L -> largeWidth >= minWidth && largeHeight >= minHeight
            else -> true
        }
    }

    private fun initScaledDimensions() {
        // The scale fits the longer side within the cap and never enlarges: 2000x1000 with cap 240
        // gives a scale of 0.12, so 240x120.
        min(MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width,
            MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height).let { smallScale ->
            smallWidth = if (smallScale >= 1.0f) original_width
            else (original_width * smallScale + 0.5f).toInt()
            smallHeight = if (smallScale >= 1.0f) original_height
            else (original_height * smallScale + 0.5f).toInt()
        }
        min(MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_width,
            MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_height).let { mediumScale ->
            mediumWidth = if (mediumScale >= 1.0f) original_width
            else (original_width * mediumScale + 0.5f).toInt()
            mediumHeight = if (mediumScale >= 1.0f) original_height
            else (original_height * mediumScale + 0.5f).toInt()
        }
        min(MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_width,
            MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_height).let { largeScale ->
            largeWidth = if (largeScale >= 1.0f) original_width
            else (original_width * largeScale + 0.5f).toInt()
            largeHeight = if (largeScale >= 1.0f) original_height
            else (original_height * largeScale + 0.5f).toInt()
        }
        // The computation runs once per instance, using the original dimensions as they are at
        // that moment.
        scaledDimensionsCalculated = true
    }

    fun getSmallestUrl() = getSmallestAvailableUrl()
}
