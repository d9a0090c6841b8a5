package flipboard.gui

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout

/**
 * A section's list of items that the user can pull to refresh.
 */
class SectionContentView(context: Context) : FrameLayout(context) {
    val swipeRefreshLayout = SwipeRefreshLayout(context)
    val recyclerView = RecyclerView(context)

    init {
        swipeRefreshLayout.addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        addView(swipeRefreshLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }
}
