package flipboard.util

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

/**
 * A style that you can apply to the text in a [android.text.Spannable]. By
 * default, it dims the affected text so that its color is 50% transparent.
 */
class DimmedTextStyle : CharacterStyle(), UpdateAppearance {
    private val alpha = 0.5f

    /**
     * Updates the specified TextPaint to change the color's alpha channel by the alpha value.
     * By default, this is 50% transparent.
     */
    override fun updateDrawState(ds: TextPaint) {
        // Only alpha is scaled and RGB is kept. For example, opaque alpha 255 becomes 128 (127.5
        // rounded), and alpha 0 stays 0.
        ds.color = ds.color.run {
            Color.argb(
                    ((this shr 24 and 0xff) * alpha).roundToInt(),
                    this shr 16 and 0xff,
                    this shr 8 and 0xff,
                    this and 0xff)
        }
    }
}
