/*
 * Search text field that uses the app's typeface for a font weight, shows a clear button on the
 * right when an XML attribute enables it and the field has text, and gives the keyboard a search
 * action when none is configured. The view installs itself as its own touch listener to detect
 * taps on the clear icon, and passes every touch on to any listener set through
 * setOnTouchListener. A text watcher keeps the clear icon in step with whether the text is empty.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import flipboard.core.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ActivityUtils;

public class FLSearchEditText extends android.support.v7.widget.AppCompatEditText implements View.OnTouchListener, FLTextViewLike {
  /**
   * Set from the showClearButton attribute; stays false when the view is built without attributes.
   */
  private boolean clearButtonEnabled;

  /**
   * Loaded lazily by updateClearIcon; inverted selects the alternate pair of drawables.
   */
  private Drawable clearIcon;
  private Drawable pressedClearIcon;
  private boolean inverted;
    private KeyboardCloseListener keyboardCloseListener;

  public void setKeyBoardCloseListener(KeyboardCloseListener keyboardCloseListener) {
    this.keyboardCloseListener = keyboardCloseListener;
  }

  public interface KeyboardCloseListener {
  }

  /**
   * 11dp in pixels, used as the compound drawable padding and to widen the vertical hit band of
   * the clear icon.
   */
  private final int iconPadding;

  public FLSearchEditText(Context context) {
    super(context, null);
      // Assigned before initialize(), because the clear icon setup reached from there reads it.
      iconPadding = ActivityUtils.dpToPx(11.0F, getContext());

    initialize(context, null);
  }

  public FLSearchEditText(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
      iconPadding = ActivityUtils.dpToPx(11.0F, getContext());

      initialize(context, attributeSet);
  }

  public FLSearchEditText(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
      iconPadding = ActivityUtils.dpToPx(11.0F, getContext());

      initialize(context, attributeSet);
  }

  private void initialize(Context context, AttributeSet attributeSet) {
    ActivityUtils.configurePaint(getPaint());
    // Without attributes, font styling is skipped and the clear button stays disabled.
    if (attributeSet != null) {
      TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.FLTextView);
        String fontWeight = typedArray.getString(R.styleable.FLTextView_fontweight);
        // Without fontweight, the raw android:textStyle value decides: "0x1" (bold) or "0x3" (bold
        // and italic) choose bold, anything else normal.
        if (fontWeight == null) {
          boolean isBold = false;
        if (attributeSet != null) {
          String styleAttribute = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
          isBold = styleAttribute != null && (styleAttribute.equals("0x1") || styleAttribute.equals("0x3"));
        }
          fontWeight = isBold ? "bold" : "normal";
      }
        // Edit mode (layout preview) skips the app typeface lookup.
        if (!isInEditMode()) {
            setTypeface(FlipboardManager.getInstance().getTypefaceForWeight(fontWeight));
      }
      typedArray.recycle();

      typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.FLEditText);
        inverted = typedArray.getBoolean(R.styleable.FLEditText_inverted, false);
        clearButtonEnabled = typedArray.getBoolean(R.styleable.FLEditText_showClearButton, false);
        typedArray.recycle();
    }

    addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }


      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateClearVisibility();
      }
    });

    // Calls super so that the overriding setter below does not store this view as the user
    // listener.
    super.setOnTouchListener(this);
    updateClearVisibility();

      // Generate IME Action if none applied.
      if(getImeActionId() == EditorInfo.IME_NULL){
          setImeActionLabel(getResources().getString(R.string.add_more_search_title), EditorInfo.IME_ACTION_SEARCH);
      }
  }

  @Override
  public final void setTextSize2(int unit, int size) {
      setTextSize(unit, size);
  }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getAction();
        }
        return super.onKeyPreIme(keyCode, event);
    }

  private View.OnTouchListener userTouchListener;

  /**
   * Stores the listener instead of replacing this view's touch handling, so clear-button detection
   * stays attached.
   */
  @Override
  public void setOnTouchListener(View.OnTouchListener onTouchListener) {
    this.userTouchListener = onTouchListener;
  }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable[] compoundDrawables;
        compoundDrawables = getCompoundDrawables();
        // Index 2 is the right drawable, present only while the clear icon is shown. A touch
        // counts if it falls within the icon's width from the right padding and within a band of
        // icon height plus iconPadding centered vertically: height 120, icon 48, padding 33 gives
        // y between 19 and 100.
        if (compoundDrawables[2] != null && clearIcon != null && event.getX() > getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            if (event.getY() > (getHeight() - clearIcon.getIntrinsicHeight() - iconPadding) / 2 && event.getY() < (getHeight() + clearIcon.getIntrinsicHeight() + iconPadding) / 2) {
                // Down shows the pressed icon; any other action in the area clears the text, and
                // the watcher then removes the icon.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    updateClearIcon(true);
                } else {
                    setText("");
                }
            }
        }

        // Returns false without a user listener, so the EditText still gets normal touch handling.
        return userTouchListener != null && userTouchListener.onTouch(v, event);
    }

  private void updateClearIcon(boolean down) {
      Drawable[] compoundDrawables;
      if (clearIcon == null) {
          // Both drawables are square, sized by the normal icon's intrinsic height so that they
          // swap without a change in layout.
          clearIcon = ResourcesCompat.getDrawable(getResources(), inverted ? R.drawable.input_clear : R.drawable.icon_clear, null);
          int size = clearIcon.getIntrinsicHeight();
          clearIcon.setBounds(0, 0, size, size);

          pressedClearIcon = ResourcesCompat.getDrawable(getResources(), inverted ? R.drawable.input_clear_down : R.drawable.icon_clear_down, null);
          pressedClearIcon.setBounds(0, 0, size, size);
      }

      setCompoundDrawablePadding(iconPadding);
      compoundDrawables = getCompoundDrawables();
      // Only the right drawable is replaced; left, top and bottom are kept.
      setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], down ? pressedClearIcon : clearIcon, compoundDrawables[3]);
  }

  final void updateClearVisibility() {
      Drawable[] compoundDrawables;
      if (clearButtonEnabled) {
          // Empty text removes the right drawable; non-empty text shows the normal icon, which
          // also replaces a pressed one.
          if (getText().toString().equals("")) {
              compoundDrawables = getCompoundDrawables();
              setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], null, compoundDrawables[3]);
          } else {
              updateClearIcon(false);
          }
      }
  }

}
