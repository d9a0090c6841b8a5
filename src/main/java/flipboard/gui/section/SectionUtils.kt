/*
 * Two static helpers: one reads the custom-tabs preference, which defaults to false, and one draws
 * a drawable resource into a new ARGB_8888 bitmap at the drawable's intrinsic size.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.support.v4.graphics.drawable.DrawableCompat
import flipboard.service.prefs
import flipboard.toolbox.getDrawableCompat

object SectionUtils {
    @JvmStatic
    fun useCustomTabs(): Boolean {
        return prefs.getBoolean("pref_key_use_chrome_custom_tabs", false)
    }

    @JvmStatic
    fun drawableToBitmap(context: Context, resId: Int): Bitmap {
        var drawable = context.getDrawableCompat(resId)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = DrawableCompat.wrap(drawable).mutate()
        }
        // The bitmap takes the drawable's intrinsic width and height, so a 24x24 drawable yields a
        // 24x24 bitmap.
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The bounds match the canvas, so the drawable fills the whole bitmap.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }
}
