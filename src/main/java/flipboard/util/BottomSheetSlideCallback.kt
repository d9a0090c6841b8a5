/*
 * Applies a sheet's slide progress to the screen behind it. The first a moves and shrinks one
 * view, fades the listed views and blends the background colour. The second a returns a fraction
 * derived from how far the sheet has travelled past its peek height.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.c

class BottomSheetSlideCallback internal constructor(
        private val animatedView: View,
        private val translateX: Float,
        private val translateY: Float,
        private val minScale: Float,

        private val fadingViews: List<View>,

        private val backgroundDrawable: ColorDrawable,
        private val colorEvaluator: ArgbEvaluator,
        private val startColor: Int,
        private val endColor: Int
 ) : c {

    override fun a(rawSlideOffset: Float, topShift: Float,
                            bottomSheet: BottomSheetLayout, sheet: View) {
        // Progress of the sheet, clamped to 1
        val offset = Math.min(rawSlideOffset / topShift, 1f)
        // Translation grows linearly with offset: 0 leaves the view in place, and 1 applies the
        // full translateX and translateY.
        animatedView.setTranslationX(translateX * offset)
        animatedView.setTranslationY(translateY * offset)
        // Scale runs from 1 down to minScale; for example, minScale 0.9 at offset 0.5 gives 1 -
        // 0.1 * 0.5 = 0.95.
        animatedView.setScaleX(1f - (1f - minScale) * offset)
        animatedView.setScaleY(1f - (1f - minScale) * offset)
        for (v in fadingViews) {
            v.alpha = 1f - offset
        }
        // The background colour is startColor at offset 0 and endColor at offset 1, with
        // ArgbEvaluator blending between them.
        backgroundDrawable.setColor(colorEvaluator.evaluate(offset, startColor, endColor) as Int)
    }

    override fun a(offset: Float, peekOnScreen: Float, peekHeight: Float,
                            bottomSheet: BottomSheetLayout, sheet: View): Float {
        // Worked example: height 1000, peekHeight 200 and offset 600 give range 800, sheetOnScreen
        // 400 and a result of 0.7 * 0.5 = 0.35; offsets at or below the peek return 0.
        val range = bottomSheet.getHeight() - peekHeight
        val sheetOnScreen = Math.max(offset - peekHeight, 0f)
        return 0.7f * (sheetOnScreen / range)
    }
}
