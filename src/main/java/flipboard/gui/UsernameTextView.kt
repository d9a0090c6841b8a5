package flipboard.gui

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import flipboard.app.R

/**
 * A person's name, with a badge after it when the person is verified.
 */
class UsernameTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    /** verifiedType is the kind of verification, or null for none. */
    fun setVerifiedType(verifiedType: String?) {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, if (verifiedType != null) R.drawable.verified_badge else 0, 0)
    }
}
