package flipboard.flip

import android.content.Context
import android.os.Parcelable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.AbsSavedState
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Shows one page of its adapter at a time and flips to the next or the previous one: as the user
 * swipes, the page turns over around its middle and the next one comes up on its back.
 */
class FlipView(context: Context) : FrameLayout(context) {
    enum class Orientation { HORIZONTAL }

    /**
     * The way the pages turn; horizontal pages turn around the vertical axis.
     */
    var orientation = Orientation.HORIZONTAL

    /**
     * While false the user can't flip the pages, and an enclosing pager takes the gesture.
     */
    @JvmField
    var scrollable = true

    private val pager = Pager()

    var adapter: FlipAdapter? = null
        set(value) {
            field = value
            pager.adapter = value?.let { Pages(it) }
        }

    var currentItem: Int
        get() = pager.currentItem
        set(value) {
            pager.currentItem = value
        }

    init {
        addView(pager)
        pager.setPageTransformer(false) { page, position ->
            // Every page stays in place; only the half-turned page in front shows.
            page.translationX = -position * page.width
            page.cameraDistance = page.width * 20f
            when (orientation) {
                Orientation.HORIZONTAL -> page.rotationY = -180f * position
            }
            page.visibility = if (Math.abs(position) < 0.5f) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Flips for the arrow keys, as a pager does.
     */
    fun executeKeyEvent(event: KeyEvent) = pager.executeKeyEvent(event)

    /**
     * The page shown, for the activity to keep.
     */
    public override fun onSaveInstanceState(): Parcelable? {
        super.onSaveInstanceState()
        return pager.onSaveInstanceState()
    }

    public override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(AbsSavedState.EMPTY_STATE)
        pager.onRestoreInstanceState(state)
    }

    private inner class Pager : ViewPager(context) {
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollable && super.onInterceptTouchEvent(ev)

        override fun onTouchEvent(ev: MotionEvent): Boolean = scrollable && super.onTouchEvent(ev)
    }

    private class Pages(private val adapter: FlipAdapter) : PagerAdapter() {
        override fun instantiateItem(container: ViewGroup, position: Int) = adapter.instantiateItem(container, position)

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) = adapter.destroyItem(container, position, `object`)

        override fun isViewFromObject(view: View, `object`: Any) = adapter.isViewFromObject(view, `object`)

        override fun getCount() = adapter.getCount()
    }
}
