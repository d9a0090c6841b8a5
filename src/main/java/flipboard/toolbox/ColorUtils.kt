/*
 * Color helpers for views: alpha scaling, hex parsing, and building color filters, pressed-state
 * drawables and tinted drawables. colorToFilter keeps recently built filters in a shared LRU cache
 * keyed by the ARGB int, so repeated colors reuse one filter object.
 */
package flipboard.toolbox

import android.content.Context
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.content.res.ColorStateList
import android.os.Build
import android.support.annotation.ColorInt
import android.support.v4.graphics.drawable.DrawableCompat
import android.util.LruCache

object ColorUtils {
    /**
     * Holds at most 30 filters, and the least recently used one is evicted when a new color is
     * added.
     */
    private val filterCache = LruCache<Int, ColorFilter>(30)

    @JvmStatic
    fun scaleAlpha(color: Int): Int {
        // Alpha is scaled to 67% and rounded. For example, 255 gives 255·0.67+0.5 = 171.35, which
        // becomes 171. RGB is kept unchanged.
        val a: Int = ((255 and (color ushr 24)) * 0.67f + 0.5f).toInt().coerceIn(0, 255)
        return Color.argb(a, 255 and (color ushr 16), 255 and (color ushr 8), 255 and color)
    }

    @JvmStatic
    fun getColorFilter(context: Context, resourceId: Int): ColorFilter {
        return colorToFilter(context.getColorCompat(resourceId))
    }

    @JvmStatic
    fun colorToFilter(color: Int): ColorFilter {
        var filter = filterCache.get(color)
        if (filter == null) {
            // The matrix discards the source RGB and writes the color's RGB as constants. The
            // output alpha is the source alpha times the color alpha divided by 255. Every drawn
            // pixel therefore takes the color while keeping the shape's transparency: 0x80FF0000
            // yields red at about half the source alpha.
            filter = ColorMatrixColorFilter(floatArrayOf(0f, 0f, 0f, 0f, (color shr 16 and 0xFF).toFloat(),
                    0f, 0f, 0f, 0f, (color shr 8 and 0xFF).toFloat(),
                    0f, 0f, 0f, 0f, (color and 0xFF).toFloat(),
                    0f, 0f, 0f, (color ushr 24 and 0xFF) / 255f, 0f))
            filterCache.put(color, filter)
        }
        return filter
    }

    @JvmStatic
    fun parseHexColor(colorHex: String): Int {
        return try {
            // The hex text is given without '#'. Unparseable text falls back to black.
            return Color.parseColor("#$colorHex")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            Color.BLACK
        }
    }

    @JvmStatic
    fun withPressedColor(drawable: Drawable?, pressColor: Int): Drawable? {
        val alpha = 0xff and (pressColor ushr 24)
        // A fully transparent press color would show nothing, so the drawable is returned as is.
        if (alpha == 0) {
            return drawable
        }
        if (Build.VERSION.SDK_INT >= 21) {
            val colors = ColorStateList(arrayOf(intArrayOf(android.R.attr.state_pressed)), intArrayOf(pressColor))
            return RippleDrawable(colors, drawable, null)
        }
        val stateList = StateListDrawable()
        stateList.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressColor))
        // Before API 21, a state list that shows the color only while pressed is layered over the
        // drawable.
        return if (drawable == null) stateList else LayerDrawable(arrayOf(drawable, stateList))
    }

    @JvmStatic
    fun tintDrawable(drawable: Drawable, @ColorInt color: Int): Drawable {
        // The drawable is mutated so the tint doesn't reach other drawables that share its state.
        val tinted = DrawableCompat.wrap(drawable).mutate()
        DrawableCompat.setTint(tinted, color)
        return tinted
    }
}
