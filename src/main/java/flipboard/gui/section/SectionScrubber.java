/*
 * A horizontal control that shows and changes the current page within a section. From left to
 * right it holds an audio control at the edge, an optional left label, a seek bar sized by the
 * page count, an optional right label and a loading spinner, each vertically centred in a box as
 * tall as the tallest child. Page indexes map to seek-bar progress on a 0–10000 scale, and user
 * drags are mapped back and reported to a PositionListener. drawForPage paints the children onto a
 * given canvas as they would look at another page, moving the seek bar temporarily and then
 * restoring it. onLayout depends on the sizes that onMeasure produces.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.util.AccountErrorHelper;

/** View that indicates and changes the position inside of a section. */
public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    private FLStaticTextView leftLabel;
    private FLStaticTextView rightLabel;
    private SeekBar seekBar;
    private FLBusyView spinner;
    private View audioControl;

    private PositionListener scrubberListener;
    /**
     * Divisor in the progress mapping is pageCount - 1. With one page, setPosition computes 0/0,
     * which is NaN, and Math.round turns that into progress 0.
     */
    private int pageCount = 5;
    /**
     * Last page index, either set by code or taken from a user drag.
     */
    private int position;
    /**
     * Height of the tallest of the spinner, audio control, right label and the seek bar's layout
     * height, as computed in onMeasure.
     */
    private int measuredChildHeight;

    public SectionScrubber(Context context) {
        super(context);
        initViews();
    }

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SectionScrubber(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.section_scrubber, this);
        leftLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_left_label);
        rightLabel = (FLStaticTextView) findViewById(R.id.section_scrubber_right_label);
        seekBar = (SeekBar)findViewById(R.id.section_scrubber);
        seekBar.setOnSeekBarChangeListener(this);
        // The large max lets a page index be recovered by rounding. Both setPosition and
        // onProgressChanged scale by this value.
        seekBar.setMax(10000);
        spinner = (FLBusyView) findViewById(R.id.section_scrubber_spinner);
        audioControl = findViewById(R.id.section_scrubber_audio);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measuredChildHeight = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // The left and right labels are only measured when the left label is shown
        if(leftLabel.getVisibility() != GONE) {
            // When the left label is GONE, neither label is measured again. Their earlier measured
            // sizes (0 if never measured) are still subtracted from the available width below.
            leftLabel.measure(unspecified, unspecified);
            rightLabel.measure(unspecified, unspecified);
        }
        spinner.measure(unspecified, unspecified);
        int spinnerWidth = spinner.getMeasuredWidth();
        audioControl.measure(unspecified, unspecified);
        measuredChildHeight = Math.max(spinner.getMeasuredHeight(), audioControl.getMeasuredHeight());
        measuredChildHeight = Math.max(measuredChildHeight, rightLabel.getMeasuredHeight());
        // Left/right labels plus spinner on both sides, with a small amount of padding
        int availableSeekBarWidth = width - leftLabel.getMeasuredWidth() - rightLabel.getMeasuredWidth() - (spinnerWidth + 2 * getResources().getDimensionPixelSize(R.dimen.item_space)) * 2 - getResources().getDimensionPixelSize(R.dimen.item_space_mini);

        // Read from the layout params, so it must be an exact pixel size; MATCH_PARENT and
        // WRAP_CONTENT are negative constants.
        int height = seekBar.getLayoutParams().height;
        measuredChildHeight = Math.max(measuredChildHeight, height);

        // The seek bar is one dot wide per page, limited to the available width
        int dotWidth = ResourcesCompat.getDrawable(getResources(), R.drawable.scrub_graydot_single, null).getMinimumWidth();
        // Dots times page count, capped by the space left. With 20px dots and 5 pages the bar
        // wants 100px, but if only 80px remain after labels, spinners and spacing, it is measured
        // at exactly 80px.
        width = dotWidth * pageCount;
        seekBar.measure(MeasureSpec.makeMeasureSpec(Math.min(width, availableSeekBarWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // Takes the full offered width. The height comes from the tallest measured child, so every
        // child is measured before this call.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getMaxChildHeight());
    }

    /** Get the largest measured height of the children of the SectionScrubber. */
    private int getMaxChildHeight() {
        int maxChildHeight = 0;
        for(int i = getChildCount() - 1; i >= 0; i--) {
            maxChildHeight = Math.max(getChildAt(i).getMeasuredHeight(), maxChildHeight);
        }
        return maxChildHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // computeVerticalBounds uses h to bottom-align the box of height boxHeight inside this
        // view and centres each child within that box.
        int h = b - t;
        int boxHeight = getMaxChildHeight();
        // Lay out the views with the largest height needed. Vertically center the remaining views in that box
        int spinnerWidth = spinner.getMeasuredWidth();

        int[] top = computeVerticalBounds(audioControl, boxHeight, h);
        int px = 0;
        int py = top[0];
        audioControl.layout(px, py, px + audioControl.getMeasuredWidth(), top[1]);

        // wid ends as the spare width after two spinner widths, both labels, the bar and two item
        // spaces. Half of it sits after one spinner width, which centres the group. Example: width
        // 500, spinner 30, labels 40 each, bar 200, item_space 10 gives wid 500 - 60 - 300 = 140,
        // so px = 30 + 70 = 100.
        int wid = r - l - spinnerWidth * 2;
        wid -= leftLabel.getMeasuredWidth() + seekBar.getMeasuredWidth() + rightLabel.getMeasuredWidth() + 2 * getResources().getDimensionPixelSize(R.dimen.item_space);

        px = spinnerWidth + wid / 2;
        if(leftLabel.getVisibility() != GONE) {
            top = computeVerticalBounds(leftLabel, boxHeight, h);
            leftLabel.layout(px, top[0], px + leftLabel.getMeasuredWidth(), top[1]);
        }
        // Advances by the label's measured width even when the label is GONE, so the bar's x
        // position does not depend on the label's visibility.
        px += leftLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);

        top = computeVerticalBounds(seekBar, boxHeight, h);
        seekBar.layout(px, top[0], px + seekBar.getMeasuredWidth(), top[1]);
        px += seekBar.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space);

        if(rightLabel.getVisibility() != GONE) {
            top = computeVerticalBounds(rightLabel, boxHeight, h);
            rightLabel.layout(px, top[0], px + rightLabel.getMeasuredWidth(), top[1]);
        }
        // The mini space before the spinner matches the mini space subtracted in onMeasure.
        px += rightLabel.getMeasuredWidth() + getResources().getDimensionPixelSize(R.dimen.item_space_mini);

        top = computeVerticalBounds(spinner, boxHeight, h);
        spinner.layout(px, top[0], px + spinner.getMeasuredWidth(), top[1]);
    }

    /** Given a view, a bounding box height and the current height, compute the top and bottom of the view in the box. */
    private static int[] computeVerticalBounds(View v, int boxHeight, int h) {
        // Example: boxHeight 40, view height 20, h 50 gives dy 10, so the bottom is at 40 and the
        // top at 20.
        int dy = (boxHeight - v.getMeasuredHeight()) / 2;
        int py = h - dy;
        return new int[] {py - v.getMeasuredHeight(), py};
    }

    public void setNumberOfPages(int pageCount) {
        AccountErrorHelper.trace("SectionScrubber:setNumberOfPages");
        // Does nothing for an unchanged count. Otherwise the bar is laid out again, because its
        // width depends on the count, and the position is reapplied on the new scale. For example,
        // page 2 is progress 5000 with 5 pages and 2500 with 9 pages.
        if(pageCount != this.pageCount) {
            this.pageCount = pageCount;
            seekBar.requestLayout();
            setPosition(position);
        }
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    public void setPosition(int position) {
        AccountErrorHelper.trace("SectionScrubber:setPosition");
        // Example: page 3 of 5 gives 3 / 4 * 10000 = 7500.
        float progress = position * 1.0f / (pageCount - 1) * seekBar.getMax();
        seekBar.setProgress(Math.round(progress));
        this.position = position;
    }

    public void setLoading(boolean loading) {
        AccountErrorHelper.trace("SectionScrubber:setLoading");
        // Hidden as INVISIBLE; onMeasure and onLayout reserve its width either way.
        if(loading) {
            spinner.setVisibility(VISIBLE);
        } else {
            spinner.setVisibility(INVISIBLE);
        }
    }

    public void setLeftLabelClick(OnClickListener listener) {
        leftLabel.setOnClickListener(listener);
    }

    public void setRightLabelClick(OnClickListener listener) {
        rightLabel.setOnClickListener(listener);
    }

    public void setAudioControlClickListener(OnClickListener listener) {
        audioControl.setOnClickListener(listener);
    }

    /** Draw the scrubber and labels for the given position. */
    public final void drawForPage(Canvas canvas, int pageNumber) {
        AccountErrorHelper.trace("SectionScrubber:drawForPage");
        // Draw audio first, then labels and seekbar over it.
        if(audioControl.getVisibility() == VISIBLE) {
            canvas.save();
            canvas.translate(audioControl.getLeft(), audioControl.getTop());
            audioControl.draw(canvas);
            canvas.restore();
        }
        if(leftLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(leftLabel.getLeft(), leftLabel.getTop());
            leftLabel.draw(canvas);
            canvas.restore();
        }
        if(rightLabel.getVisibility() != GONE) {
            canvas.save();
            canvas.translate(rightLabel.getLeft(), rightLabel.getTop());
            rightLabel.draw(canvas);
            canvas.restore();
        }

        // setPosition also overwrites this.position, so the old value is saved and written back to
        // keep the live bar on the current page.
        int oldPosition = position;
        setPosition(pageNumber); // Temporarily draw the seek bar at the given position.
        canvas.save();
        canvas.translate(seekBar.getLeft(), seekBar.getTop());
        seekBar.draw(canvas);
        setPosition(oldPosition);
        canvas.restore();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Inverse of setPosition: progress 7500 with 5 pages gives round(4 * 0.75) = 3. The
            // listener is notified only for user drags that change the page. Without a listener,
            // position is not updated.
            int position = (int) (double) Math.round((pageCount - 1) * 1.0 / 10000.0 * progress);
            if (scrubberListener != null && position != this.position) {
                this.position = position;
                scrubberListener.onPositionChanged(this.position);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Zero until the first measure pass.
     */
    public int getMeasuredChildHeight() {
        return measuredChildHeight;
    }

    public static interface PositionListener {
        public void onPositionChanged(int pos);
    }

    public void setScrubberListener(PositionListener listener) {
        this.scrubberListener = listener;
    }
}
