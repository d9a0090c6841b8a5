/*
 * Adapts a ValidImage to ImageSource, reading its url, size, colors, focus point and still flag
 * once at construction. Best-fit lookups pass the display's horizontal and vertical dpi along with
 * the requested size.
 */
package flipboard.util

import android.graphics.PointF
import flipboard.model.ValidImage
import flipboard.toolbox.ActivityUtils

internal class ValidImageInfo(private val image: ValidImage) : ImageSource() {
    override val url = image.getLargestAvailableUrl()
    override val originalWidth = image.originalWidth
    override val originalHeight = image.originalHeight
    override val dominantColors: IntArray = image.dominantColors
    override val focusPoint = image.focus?.let { PointF(it.x, it.y) }
    override val isStill = image.isStill

    override fun getBestFitUrl(width: Int, height: Int) = image.getBestFitUrl(width, height, ActivityUtils.displayMetrics.xdpi, ActivityUtils.displayMetrics.ydpi)
}
