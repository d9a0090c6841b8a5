/*
 * Records where one touch gesture starts and registers itself as the app-wide current touch when
 * created. The first instance also fills the shared thresholds from the system touch slop and
 * display density; later instances reuse them because swipeThreshold is no longer 0. For example,
 * a slop of 8 px gives a swipe threshold of 40 and a move threshold of 24, and a density of 2.0
 * gives a fling distance of 80.
 */
package flipboard.util

import android.view.MotionEvent
import android.view.ViewConfiguration
import flipboard.service.FlipboardManager

class TouchTracker(event: MotionEvent, val isPrimary: Boolean, val isSecondary: Boolean) {
    val eventTime = event.eventTime
    var deltaX: Float = 0f
    var deltaY: Float = 0f
    var pointerId: Int = 0
    var wasHandled: Boolean = false
    var isSwiping: Boolean = false

    private var startX: Float = 0f
    var lastX: Float = 0f
    var lastY: Float = 0f
    var isMultiTouch: Boolean = false

    val isMoved: Boolean
        get() = Math.abs(deltaX) > moveThreshold || Math.abs(deltaY) > moveThreshold

    init {
        val context = FlipboardManager.instance.appContext
        startX = event.rawX
        lastX = event.rawX
        lastY = event.rawY
        FlipboardManager.instance.currentTouch = this
        isMultiTouch = event.pointerCount > 1
        if (swipeThreshold == 0) {
            touchSlop = ViewConfiguration.get(context).scaledTouchSlop
            swipeThreshold = touchSlop * 5
            moveThreshold = touchSlop * 3
            displayDensity = context.resources.displayMetrics.density
            minFlingDistance = (displayDensity * 40f).toInt()
        }
    }

    companion object {
        var swipeThreshold: Int = 0
        var moveThreshold: Int = 0
        private var minFlingDistance: Int = 0
        private var touchSlop: Int = 0
        var displayDensity: Float = 0f
    }
}
