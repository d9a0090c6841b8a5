package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the bottom sheet library's BottomSheetLayout (the maker's own, not to be had): a
 * FrameLayout holding the content view, over which it shows one sheet view at its bottom with a
 * dim behind it. A sheet first peeks (shows peekSheetTranslation pixels of itself, or all of it
 * when it is shorter or the peek is 0), can be expanded to its full height, and is dismissed by a tap on the dim
 * or by dismissSheet; state and dismissed listeners are told. a(), c(), a(b) and b(...) are the
 * obfuscated names some of the app's files call.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN, PREPARING, PEEKED, EXPANDED
    }

    /** The obfuscated name of OnSheetStateChangeListener. */
    public interface c {
        void a(State state);
    }

    public interface OnSheetStateChangeListener extends c {
        void onSheetStateChanged(State state);

        @Override
        default void a(State state) {
            onSheetStateChanged(state);
        }
    }

    private final View dimView;
    private View contentView;
    private View sheetView;
    private com.flipboard.bottomsheet.c defaultViewTransformer;
    private com.flipboard.bottomsheet.c viewTransformer;
    /** NaN until set: the sheet then peeks half of the layout's height. */
    private float peekSheetTranslation = Float.NaN;
    private State state = State.HIDDEN;
    private final List<b> dismissedListeners = new CopyOnWriteArrayList<>();
    private final List<c> stateChangeListeners = new CopyOnWriteArrayList<>();

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimView = new View(context);
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
    }

    /** Puts view under the sheets, in place of any earlier content view. */
    public void setContentView(View view) {
        if (contentView != null) {
            removeView(contentView);
        }
        contentView = view;
        addView(view, 0);
    }

    public View getContentView() {
        return contentView;
    }

    public void showWithSheetView(View sheetView) {
        showWithSheetView(sheetView, null);
    }

    /**
     * Shows sheetView over the content, after dismissing any sheet showing; viewTransformer (else
     * the default one) follows the sheet's moves.
     */
    public void showWithSheetView(View sheetView, com.flipboard.bottomsheet.c viewTransformer) {
        if (this.sheetView != null) {
            dismissSheet();
        }
        this.viewTransformer = viewTransformer != null ? viewTransformer : defaultViewTransformer;
        this.sheetView = sheetView;
        ViewGroup.LayoutParams params = sheetView.getLayoutParams();
        LayoutParams sheetParams = new LayoutParams(params != null ? params.width : LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        addView(dimView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(sheetView, sheetParams);
        setState(State.PREPARING);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView == null) {
            return;
        }
        if (state == State.PREPARING) {
            // A peek of 0 means the sheet has no peeking part: it shows whole at once.
            float peek = getPeekSheetTranslation();
            setState(peek <= 0 || peek >= sheetView.getHeight() ? State.EXPANDED : State.PEEKED);
        }
        updateTranslation();
    }

    private void updateTranslation() {
        if (sheetView == null || state == State.PREPARING) {
            return;
        }
        float sheetHeight = sheetView.getHeight();
        float translation = state == State.EXPANDED ? sheetHeight : Math.min(getPeekSheetTranslation(), sheetHeight);
        sheetView.setTranslationY(sheetHeight - translation);
        float maxTranslation = getHeight();
        if (viewTransformer != null) {
            if (contentView != null) {
                viewTransformer.a(translation, maxTranslation, this, contentView);
            }
            dimView.setAlpha(viewTransformer.a(translation, maxTranslation, getPeekSheetTranslation(), this, contentView));
        } else {
            dimView.setAlpha(maxTranslation > 0 ? 0.7f * Math.min(translation / maxTranslation, 1f) : 0f);
        }
    }

    private void setState(State state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        for (c listener : stateChangeListeners) {
            listener.a(state);
        }
    }

    public State getState() {
        return state;
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    /** Shows the whole sheet. */
    public void expandSheet() {
        if (sheetView != null) {
            setState(State.EXPANDED);
            updateTranslation();
        }
    }

    /** Shows the peeking part of the sheet. */
    public void peekSheet() {
        if (sheetView != null) {
            setState(State.PEEKED);
            updateTranslation();
        }
    }

    /** Takes the sheet away, puts the content back as it was, and tells the dismissed listeners. */
    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        if (viewTransformer != null && contentView != null) {
            viewTransformer.a(0f, getHeight(), this, contentView);
        }
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        setState(State.HIDDEN);
        for (b listener : dismissedListeners) {
            listener.a(this);
        }
    }

    public float getPeekSheetTranslation() {
        return Float.isNaN(peekSheetTranslation) ? getHeight() / 2f : peekSheetTranslation;
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
        updateTranslation();
    }

    public void setDefaultViewTransformer(com.flipboard.bottomsheet.c defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    public void addOnSheetDismissedListener(b listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(b listener) {
        dismissedListeners.remove(listener);
    }

    public void addOnSheetStateChangeListener(c listener) {
        stateChangeListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(c listener) {
        stateChangeListeners.remove(listener);
    }

    /** expandSheet */
    public void a() {
        expandSheet();
    }

    /** dismissSheet */
    public void c() {
        dismissSheet();
    }

    /** addOnSheetDismissedListener */
    public void a(b listener) {
        addOnSheetDismissedListener(listener);
    }

    /** removeOnSheetDismissedListener */
    public void b(b listener) {
        removeOnSheetDismissedListener(listener);
    }

    /** removeOnSheetStateChangeListener */
    public void b(c listener) {
        removeOnSheetStateChangeListener(listener);
    }
}
