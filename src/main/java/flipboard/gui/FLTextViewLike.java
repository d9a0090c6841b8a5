package flipboard.gui;

/**
 * What the app's text views (FLTextView, FLSearchEditText) offer to code that holds either.
 */
public interface FLTextViewLike {
    void setText(CharSequence text);

    void setTextColor(int color);

    void setShadowLayer(float radius, float dx, float dy, int color);

    void setVisibility(int visibility);

    void setTextSize2(int unit, int size);
}
