/*
 * Applies a given typeface to text for both drawing and measuring. Bold is faked with the
 * fake-bold flag, and italic with a -0.25 skew, when the old typeface had that style and the new
 * one lacks it.
 */
package flipboard.util

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

class FontStyleSpan(private val typeface: Typeface) : MetricAffectingSpan() {
    override fun updateDrawState(tp: TextPaint) = applyTypeface(tp, typeface)
    override fun updateMeasureState(p: TextPaint) = applyTypeface(p, typeface)
}

private fun applyTypeface(tp: TextPaint, tf: Typeface) {
    val oldStyle = (tp.typeface?.style ?: 0)
    val fake = oldStyle and tf.style.inv()
    if (fake and Typeface.BOLD != 0) {
        tp.isFakeBoldText = true
    }

    if (fake and Typeface.ITALIC != 0) {
        tp.textSkewX = -0.25f
    }

    tp.typeface = tf
}
