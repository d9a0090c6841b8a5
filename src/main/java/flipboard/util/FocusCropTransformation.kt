/*
 * Crops a Picasso image to the target's aspect ratio around a focus point, then scales the crop
 * down to the target size, never up.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.PointF
import com.squareup.picasso.Transformation

/**
 * Crops a bitmap to the ratio of width by height, keeping focus (fractions of the bitmap) in view,
 * and scales it down to that size.
 */
class FocusCropTransformation(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // The larger ratio covers both target sides, capped at 1 so small images are not enlarged.
        // For a 1000×500 source and a 200×200 target, scale is max(0.2, 0.4) = 0.4, the crop is
        // 500×500, and the result is 200×200.
        val scale = maxOf(width.toFloat() / source.width, height.toFloat() / source.height).coerceAtMost(1f)
        val cropWidth = minOf(source.width, (width / scale).toInt().coerceAtLeast(1))
        val cropHeight = minOf(source.height, (height / scale).toInt().coerceAtLeast(1))
        // The crop is centered on the focus and then clamped inside the bitmap. With focus.x 0.9
        // in that example, left is 900 − 250 = 650, which is clamped to 500.
        val left = (focus.x * source.width - cropWidth / 2f).toInt().coerceIn(0, source.width - cropWidth)
        val top = (focus.y * source.height - cropHeight / 2f).toInt().coerceIn(0, source.height - cropHeight)
        val cropped = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight)
        val result = Bitmap.createScaledBitmap(cropped, (cropWidth * scale).toInt().coerceAtLeast(1), (cropHeight * scale).toInt().coerceAtLeast(1), true)
        if (cropped !== source) cropped.recycle()
        // source is recycled only when it is not itself the returned bitmap, which can happen when
        // neither cropping nor scaling changed anything.
        if (result !== source) source.recycle()
        return result
    }

    override fun key() = "focusCrop($width,$height,${focus.x},${focus.y})"
}
