package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * The pager of the home carousel: the user's swipes can be switched off, and it can be sent to a
 * page after a delay.
 */
class HomeCarouselViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onTouchEvent(ev)

    /**
     * After delayMillis, scrolls to page; onArrived runs once the pager has come to rest there.
     */
    fun scrollToPage(page: Int, delayMillis: Long, onArrived: (() -> Unit)? = null) {
        postDelayed({
            if (currentItem == page || width == 0) {
                setCurrentItem(page, false)
                onArrived?.invoke()
            } else {
                if (onArrived != null) {
                    addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                        private var arrived = false

                        override fun onPageScrollStateChanged(state: Int) {
                            if (state == ViewPager.SCROLL_STATE_IDLE && !arrived) {
                                arrived = true
                                // Removed after the pager has told all its listeners.
                                post { removeOnPageChangeListener(this) }
                                onArrived()
                            }
                        }
                    })
                }
                setCurrentItem(page, true)
            }
        }, delayMillis)
    }
}
