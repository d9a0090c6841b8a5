/*
 * Text view that uses the app's typeface for a weight taken from a fontweight attribute or
 * android:textStyle. It adds a link touch listener whenever it is given spanned text with any
 * spans, and can recolor link color spans for dark or light backgrounds.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.util.AttributeSet;

import flipboard.core.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ActivityUtils;
import flipboard.util.LinkTouchListener;
import flipboard.util.TextLinkUtils;

public class FLTextView extends android.support.v7.widget.AppCompatTextView implements FLTextViewLike {

  public FLTextView(Context context) {
    // The one-argument constructor uses the default app typeface and skips paint configuration and
    // the edit-mode check.
    super(context);
      setTypeface(FlipboardManager.getInstance().getTypeface());
  }

  public FLTextView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    applyFontWeight(attributeSet);
    if (!isInEditMode()) {
      ActivityUtils.configurePaint(getPaint());
    }
  }

  public FLTextView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    applyFontWeight(attributeSet);
    if (!isInEditMode()) {
      ActivityUtils.configurePaint(getPaint());
    }
  }

  @Override
  public void setText(CharSequence text, BufferType type) {
    // Any span type, not only links, adds the listener, and each such setText adds a fresh one.
    if (text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), Object.class).length > 0) {
      setOnTouchListener(new LinkTouchListener());
    }
    super.setText(text, type);
  }

  /**
   * Set this to true or false when the background behind the FLTextView is dark or light.
   * This will make links in the text appear light or dark so they are readable.
   */
  public final void setLinkHighlight(boolean onDark) {
    int mainColor = onDark ? ContextCompat.getColor(getContext(), R.color.white) : ContextCompat.getColor(getContext(), R.color.text_link_darker_blue);

    CharSequence text = getText();
    if (text instanceof Spanned) {
      Spanned spanned = (Spanned) text;
      int length = spanned.length();
      // Only ColorTarget spans are recolored, in place; other spans keep their colors.
      TextLinkUtils.ColorTarget[] colorTargets = spanned.getSpans(0, length, TextLinkUtils.ColorTarget.class);
      if (colorTargets.length != 0) {
        for (TextLinkUtils.ColorTarget target : colorTargets) {
          target.setColor(mainColor);
        }
        // The spans change without a setText call, so a redraw is requested; postInvalidate works
        // from any thread.
        postInvalidate();
      }
    }
  }

  @Override
  public final void setTextSize2(int unit, int size) {
    super.setTextSize(unit, size);
  }

  private void applyFontWeight(AttributeSet attributeSet) {
    // The lookup uses the fontweight attribute first; a null attributeSet yields the normal
    // weight.
    TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.FLTextView);
    String fontWeight = typedArray.getString(R.styleable.FLTextView_fontweight);
    typedArray.recycle();

    if (fontWeight == null) {
      boolean isBold = false;
      String styleAttribute = attributeSet == null ? null : attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
      // The string checks follow FLSearchEditText: "0x1" or "0x3" in android:textStyle means bold.
      isBold = styleAttribute != null && (styleAttribute.equals("0x1") || styleAttribute.equals("0x3"));
      fontWeight = isBold ? "bold" : "normal";
    }

    if (!isInEditMode()) {
      setTypeface(FlipboardManager.getInstance().getTypefaceForWeight(fontWeight));
    }
  }
}
