package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

/**
 * Moves the screen under a board's sheet back as the sheet rises: the content shrinks by up to a
 * twentieth of its size, while the sheet's dim darkens it.
 */
class BoardSheetListener : ViewTransformer {
    override fun transformView(translation: Float, maxTranslation: Float, parent: BottomSheetLayout, view: View) {
        val progress = if (maxTranslation > 0) Math.min(translation / maxTranslation, 1f) else 0f
        val scale = 1f - 0.05f * progress
        view.scaleX = scale
        view.scaleY = scale
    }
}
