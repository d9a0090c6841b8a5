/*
 * Makes ClickableSpans in an FLTextView respond to taps. On touch down or up it maps the touch
 * point to a character offset in the text. If a span covers that offset, the event is consumed,
 * and the first span's onClick fires only on up.
 */
package flipboard.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;

import flipboard.gui.FLTextView;

public final class LinkTouchListener implements View.OnTouchListener
{
    @Override
    public boolean onTouch(View v, final MotionEvent event)
    {
        final FLTextView widget = (FLTextView) v;
        Spannable buffer = Spannable.Factory.getInstance().newSpannable(widget.getText());
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            try {
                // Padding is subtracted and scroll added to turn view coordinates into layout
                // coordinates.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
            } catch (Exception e) {
                CrashLogger.logNonFatal(e, null);
            }

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            // Until the view has a layout, touches are not consumed.
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    }
                    return true;
                }
            }
        }

        // Moves, cancels and taps outside any link return false so the view handles them normally.
        return false;
    }
}
