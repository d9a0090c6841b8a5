package flipboard.util

import android.graphics.PointF

/**
 * What the image loader needs to know of an image, whichever model it comes from.
 */
abstract class ImageSource {
    abstract val url: String?
    abstract val originalWidth: Int
    abstract val originalHeight: Int
    abstract val dominantColors: IntArray
    abstract val focusPoint: PointF?
    abstract val isStill: Boolean
    abstract fun getBestFitUrl(width: Int, height: Int): String?
}
