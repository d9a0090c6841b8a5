package flipboard.gui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * The pager of the home carousel: the user's swipes can be switched off, and it can be moved to a
 * page over a given time.
 */
class HomeCarouselViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    private var scrollEnabled = true

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onInterceptTouchEvent(ev)

    override fun onTouchEvent(ev: MotionEvent): Boolean = scrollEnabled && super.onTouchEvent(ev)

    /**
     * Moves to page, dragging it in over durationMillis when that is more than 0, else at once;
     * onArrived runs once the pager is there.
     */
    fun scrollToPage(page: Int, durationMillis: Long, onArrived: (() -> Unit)? = null) {
        val distance = (currentItem - page) * (width + pageMargin).toFloat()
        if (durationMillis > 0 && distance != 0f && beginFakeDrag()) {
            var dragged = 0f
            ValueAnimator.ofFloat(0f, distance).apply {
                duration = durationMillis
                addUpdateListener {
                    val value = it.animatedValue as Float
                    fakeDragBy(value - dragged)
                    dragged = value
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        endFakeDrag()
                        onArrived?.invoke()
                    }
                })
            }.start()
        } else {
            setCurrentItem(page, false)
            onArrived?.invoke()
        }
    }
}
