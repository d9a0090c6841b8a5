/*
 * Draws light-gray divider lines along the inner right and bottom edges of each item view on a
 * section page. It uses the page template's area geometry to tell which edges lie inside the page.
 * setPageData supplies the template, feed items and item views and schedules a redraw, while
 * setSubViewsOrientation chooses which set of template areas and coordinates is read. onDraw pairs
 * each item view with the template area at the same index, so the area list must be at least as
 * long as the item view list. setPageData must run before the first draw, because onDraw reads
 * itemViews and template without null checks.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.section.item.ItemComponent;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;

import java.util.List;

public final class SectionDividerView extends View {

    private List<ItemComponent> itemViews;

    private Paint dividerPaint = new Paint();

    private SectionPageTemplate template;
    private boolean verticalOrientation;
    private List<FeedItem> feedItems;
    private boolean hideMedia;

    public SectionDividerView(Context context) {
        super(context);
        dividerPaint.setColor(ContextCompat.getColor(getContext(), R.color.lightgray));
        dividerPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 makes Android draw hairlines, which are one pixel wide whatever the
        // canvas scale.
        dividerPaint.setStrokeWidth(0);
    }

    protected final void setSubViewsOrientation(boolean verticalOrientation) {
        this.verticalOrientation = verticalOrientation;
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // itemSpace is the gap left between a horizontal divider and a page edge.
        int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        for (int i = 0; i < itemViews.size(); i++) {
            SectionPageTemplate.Area area = template.getAreas(verticalOrientation).get(i);
            View view = itemViews.get(i).getView();
            // When the page holds more than one feed item in compact layout, every divider is
            // skipped if media is hidden or the first item is an image or video. The test reads
            // only the first item, so it gives the same answer on every pass of the loop.
            if (feedItems != null && feedItems.size() > 1) {
                FeedItem first = feedItems.get(0);
                if (FlipboardManager.getInstance().isCompactLayout() && (hideMedia || first.isImage() || first.isVideo())) {
                    continue;
                }
            }
            float top = area.getY(verticalOrientation);
            float left = area.getX(verticalOrientation);
            // The comparisons with 1 below treat 1 as the far edge of the page. Rounding keeps a
            // float sum such as 0.99999994 from staying under 1, which would draw a line along the
            // page edge.
            float right = roundToThousandths(area.getWidth(verticalOrientation) + left);
            int leftPosition = view.getLeft();
            int rightPosition = view.getRight();
            int topPosition = view.getTop();
            float bottom = roundToThousandths(top + area.getHeight(verticalOrientation));
            int bottomPosition = view.getBottom();
            // A vertical line is drawn only when the area ends before the right edge of the page.
            if (right < 1) {
                canvas.drawLine(rightPosition, topPosition, rightPosition, bottomPosition, dividerPaint);
            }
            // A horizontal line is drawn only when the area ends before the bottom of the page.
            if (bottom < 1) {
                canvas.drawLine(leftPosition + (left > 0 ? 0 : itemSpace), bottomPosition, rightPosition - ((right < 1) ? 0 : itemSpace), bottomPosition, dividerPaint);  // insets the line by itemSpace where the view touches the page edge.
            }
        }
    }

    /**
     * The value is scaled by 1000, rounded to the nearest integer and scaled back. For example,
     * 0.12355 becomes 123.55, then 124, then 0.124.
     */
    private static float roundToThousandths(float value) {
        int multiplier = (int) Math.pow(10, 3);
        return (float) Math.round(value * multiplier) / multiplier;
    }

    public final void setPageData(SectionPageTemplate template, List<FeedItem> feedItems, List<ItemComponent> itemViews, boolean hideMedia) {
        this.template = template;
        this.feedItems = feedItems;
        this.itemViews = itemViews;
        this.hideMedia = hideMedia;
        // Only references are stored, and invalidate schedules onDraw with the new data.
        invalidate();
    }
}
