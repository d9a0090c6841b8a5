/*
 * Adapts a model Image to ImageSource by reading its largest URL, original size, dominant colours,
 * focus point and still flag once at construction, while best-fit URLs are asked of the image on
 * each call.
 */
package flipboard.util

import android.graphics.PointF
import flipboard.model.Image

class ImageData(private val image: Image) : ImageSource() {

    override val url: String?

    override val originalWidth: Int

    override val originalHeight: Int

    override val dominantColors: IntArray

    override val focusPoint: PointF?

    override val isStill: Boolean

    init {

        url = image.getLargestAvailableUrl()
        originalWidth = image.original_width
        originalHeight = image.original_height
        dominantColors = image.dominantColors
        focusPoint = image.getFocus()
        isStill = image.isStill()
    }

    override fun getBestFitUrl(width: Int, height: Int): String? = image.getBestFitUrl(width, height)
}
