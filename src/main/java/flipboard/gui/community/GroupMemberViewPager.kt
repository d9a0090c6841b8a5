/*
 * A ViewPager whose drag paging can be switched off through disableSwipe.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class GroupMemberViewPager : ViewPager {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var disableSwipe: Boolean = false

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // When disableSwipe is true, both methods return false without calling super. The pager
        // then neither pages nor intercepts, and touches stay with its children.
        return !disableSwipe && super.onTouchEvent(event)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return !disableSwipe && super.onInterceptTouchEvent(event)
    }
}
