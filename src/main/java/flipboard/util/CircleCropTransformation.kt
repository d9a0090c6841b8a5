/*
 * Crops a Picasso image to a centered circle the size of its shorter side, leaving the corners
 * transparent.
 */
package flipboard.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * Crops a bitmap to the largest circle it holds, as for avatars.
 */
class CircleCropTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        // This takes the centered square: for a 300×200 bitmap, size is 200 and the square starts
        // at x 50, y 0.
        val square = Bitmap.createBitmap(source, (source.width - size) / 2, (source.height - size) / 2, size, size)
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // createBitmap can hand back source itself when the square covers it all, so the square is
        // recycled only when it is a separate copy. source is recycled because Picasso expects a
        // transformation that returns a new bitmap to release its input.
        if (square !== source) square.recycle()
        source.recycle()
        return result
    }

    override fun key() = "circle"
}
