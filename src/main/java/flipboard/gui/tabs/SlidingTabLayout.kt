package flipboard.gui.tabs

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout

/**
 * A row of tabs, one for each page of a pager, showing the page's icon. A tap shows its page, and
 * the tab of the page shown stands out.
 */
class SlidingTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /** Makes the tabs of adapter's pages and shows the page at position. */
    fun setViewPager(position: Int, pager: ViewPager, adapter: TabPagerAdapter) {
        removeAllViews()
        for (page in 0 until adapter.count) {
            val tab = ImageView(context)
            tab.setImageResource(adapter.getPageIconResource(page))
            tab.scaleType = ImageView.ScaleType.CENTER
            tab.setOnClickListener { pager.currentItem = page }
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        pager.currentItem = position
        select(position)
    }

    private fun select(position: Int) {
        for (tab in 0 until childCount) {
            getChildAt(tab).isSelected = tab == position
            getChildAt(tab).alpha = if (tab == position) 1f else 0.4f
        }
    }
}
