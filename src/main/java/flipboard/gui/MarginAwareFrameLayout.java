package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame layout whose subclasses measure and place their children themselves, margins included:
 * a child is placed at a top or a bottom, between a left and a right, by its horizontal gravity.
 */
public class MarginAwareFrameLayout extends FrameLayout {

    public MarginAwareFrameLayout(Context context) {
        super(context);
    }

    public MarginAwareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarginAwareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Measures a visible child, margins included, in the whole of the given specs. */
    protected void measureChildWithMargins(View child, int widthMeasureSpec, int heightMeasureSpec) {
        if (child != null && child.getVisibility() != GONE) {
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
        }
    }

    protected void measureView(View child, int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(child, widthMeasureSpec, heightMeasureSpec);
    }

    /** Places child with its top at top; returns the height it takes. */
    protected int layoutChildFromTop(View child, int top, int left, int right, int gravity) {
        return LayoutHelper.layoutFromTop(child, top, left, right, gravity);
    }

    /** Places child with its bottom at bottom; returns the height it takes. */
    protected int layoutChildFromBottom(View child, int bottom, int left, int right, int gravity) {
        return LayoutHelper.layoutFromBottom(child, bottom, left, right, gravity);
    }

    /**
     * Places child in a row with its start edge at x, from top within height by its vertical
     * gravity; returns the width it takes, margins included, negative in a right-to-left row.
     */
    protected int layoutHorizontal(View child, int x, int top, int height, int gravity, boolean rtl) {
        if (child == null || child.getVisibility() == GONE) {
            return 0;
        }
        MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
        int left = rtl ? x - params.rightMargin - child.getMeasuredWidth() : x + params.leftMargin;
        int y;
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.CENTER_VERTICAL:
                y = top + (height - child.getMeasuredHeight()) / 2;
                break;
            case Gravity.BOTTOM:
                y = top + height - params.bottomMargin - child.getMeasuredHeight();
                break;
            default:
                y = top + params.topMargin;
        }
        child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        int width = Measurements.widthWithMargins(child);
        return rtl ? -width : width;
    }

    /**
     * Places child vertically centred with its end edge at x, as at the end of a row; returns the
     * width it takes, negative in a left-to-right row.
     */
    protected int layoutFromEnd(View child, int x, int height, boolean rtl) {
        return layoutHorizontal(child, x, 0, height, Gravity.CENTER_VERTICAL, !rtl);
    }

    public static int getVerticalMargin(View child) {
        MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
        return params.topMargin + params.bottomMargin;
    }

    /** Places child with its top at y; returns the y below it. */
    public static int placeChild(View child, int y, int left, int right, int gravity) {
        return child == null ? y : y + LayoutHelper.layoutFromTop(child, y, left, right, gravity);
    }

    public static final class LayoutHelper {
        public static int heightWithMargins(View child) {
            return Measurements.heightWithMargins(child);
        }

        public static int layoutFromTop(View child, int top, int left, int right, int gravity) {
            if (child == null || child.getVisibility() == GONE) {
                return 0;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int x = horizontalPosition(child, left, right, gravity);
            int y = top + params.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            return heightWithMargins(child);
        }

        public static int layoutFromBottom(View child, int bottom, int left, int right, int gravity) {
            if (child == null || child.getVisibility() == GONE) {
                return 0;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int x = horizontalPosition(child, left, right, gravity);
            int y = bottom - params.bottomMargin - child.getMeasuredHeight();
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            return heightWithMargins(child);
        }

        public static void positionAt(View child, int left, int top, int right, int bottom) {
            child.layout(left, top, right, bottom);
        }

        private static int horizontalPosition(View child, int left, int right, int gravity) {
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            switch (Gravity.getAbsoluteGravity(gravity, child.getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) {
                case Gravity.RIGHT:
                    return right - params.rightMargin - child.getMeasuredWidth();
                case Gravity.CENTER_HORIZONTAL:
                    return left + (right - left - child.getMeasuredWidth()) / 2;
                default:
                    return left + params.leftMargin;
            }
        }
    }

    public static final class Measurements {
        public static int widthWithMargins(View child) {
            if (child == null || child.getVisibility() == GONE) {
                return 0;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            return child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
        }

        public static int heightWithMargins(View child) {
            if (child == null || child.getVisibility() == GONE) {
                return 0;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            return child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
        }
    }
}
