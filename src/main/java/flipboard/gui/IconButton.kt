package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.view.ViewCompat
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

/**
 * A button with a tinted background that can show that its action is under way: while loading
 * it shows a message and takes no taps.
 */
class IconButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private var idleText: CharSequence? = null

    fun setBackgroundTintColor(color: Int) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
    }

    fun showLoading(message: String) {
        if (idleText == null) idleText = text
        text = message
        isClickable = false
    }

    fun hideLoading() {
        idleText?.let { text = it }
        idleText = null
        isClickable = true
    }
}
