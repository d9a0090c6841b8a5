package flipboard.gui.board

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.getColorCompat

/**
 * The titles of the carousel's pages in a row that slides with the pager: the title of the page
 * in view stands in the middle, its neighbours half a width aside and faded out.
 */
class SlidingTitleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val titleViews = ArrayList<TextView>()
    private var scrollPosition = 0f

    fun setTitles(titles: List<String?>) {
        removeAllViews()
        titleViews.clear()
        for (title in titles) {
            val titleView = TextView(context)
            titleView.text = title
            titleView.textSize = 20f
            titleView.setTextColor(context.getColorCompat(R.color.home_carousel_text_dark))
            titleView.gravity = Gravity.CENTER_VERTICAL
            titleView.maxLines = 1
            titleView.ellipsize = TextUtils.TruncateAt.END
            addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            titleViews.add(titleView)
        }
        setScrollPosition(scrollPosition)
    }

    /**
     * Places the titles for the pager at position, a page's index plus how far it has moved on to
     * the next: 1.5 is halfway between the second and the third page.
     */
    fun setScrollPosition(position: Float) {
        scrollPosition = position
        titleViews.forEachIndexed { index, titleView ->
            val distance = index - position
            titleView.translationX = distance * width / 2
            titleView.alpha = Math.max(0f, 1f - Math.abs(distance))
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setScrollPosition(scrollPosition)
    }
}
