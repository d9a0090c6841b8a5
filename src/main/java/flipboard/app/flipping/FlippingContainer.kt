package flipboard.app.flipping

import android.content.Context
import android.widget.FrameLayout

/**
 * A page that flips; its content is drawn again once animated content in it has loaded.
 */
open class FlippingContainer(context: Context) : FrameLayout(context) {
    fun onAnimatedContentLoaded() {
        invalidate()
    }
}
