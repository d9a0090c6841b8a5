/*
 * A FrameLayout built from code that adds a busy spinner centered in it, sized on both sides by
 * the toolbar busy-view dimension and tinted through a brand red color filter.
 */
package flipboard.util

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import flipboard.app.R
import flipboard.gui.FLBusyView
import flipboard.toolbox.ColorUtils

class LoadingFrameLayout : FrameLayout {
    constructor(context: Context) : super(context) {
        val loadingView = FLBusyView(context)
        val dim = loadingView.resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
        loadingView.layoutParams = FrameLayout.LayoutParams(dim, dim, Gravity.CENTER)
        loadingView.indeterminateDrawable.colorFilter = ColorUtils.getColorFilter(loadingView.context, R.color.brand_red)
        addView(loadingView)
    }
}
