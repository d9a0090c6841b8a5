package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/**
 * An image button with a checked state, which its drawable shows (android:state_checked): a
 * checkable image in the style of a button.
 */
class FLToggleImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FLChameleonImageView(context, attrs, android.R.attr.imageButtonStyle) {
    init {
        isFocusable = true
    }
}
