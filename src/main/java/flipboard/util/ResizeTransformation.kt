package flipboard.util

import android.graphics.Bitmap
import com.squareup.picasso.Transformation

/**
 * Scales a bitmap down to width, keeping its ratio when height is -1; width 0 keeps the bitmap's
 * own width.
 */
class ResizeTransformation(private val width: Int, private val height: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val targetWidth = if (width > 0) minOf(width, source.width) else source.width
        val targetHeight = if (height > 0) minOf(height, source.height) else source.height * targetWidth / source.width
        if (targetWidth == source.width && targetHeight == source.height) return source
        return Bitmap.createScaledBitmap(source, targetWidth, targetHeight.coerceAtLeast(1), true).also { source.recycle() }
    }

    override fun key() = "resize($width,$height)"
}
