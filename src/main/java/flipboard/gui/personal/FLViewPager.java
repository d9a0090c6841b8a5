/*
 * A ViewPager that reports no interception instead of failing when the base touch interception
 * throws IllegalArgumentException, and whose canScroll reports a FlipView with scrollable false as
 * not scrollable, so the pager takes the drag.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class FLViewPager extends ViewPager {
    public FLViewPager(Context context) {
        super(context);
    }

    public FLViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    /**
     * Returning false lets the event go on to the children instead of letting the exception escape
     * the touch dispatch.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    protected final boolean canScroll(View view, boolean noObstacles, int pixelStart, int pixelEnd, int touchPoint) {
        // Flip views that disallow scrolling are treated as not scrollable, so the pager takes the gesture
        if (view instanceof flipboard.flip.FlipView && !((flipboard.flip.FlipView) view).scrollable) {
            return false;
        } else {
            return super.canScroll(view, noObstacles, pixelStart, pixelEnd, touchPoint);
        }
    }
}
