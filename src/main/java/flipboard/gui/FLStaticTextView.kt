package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

/**
 * Text that does not change once laid out, such as labels.
 */
open class FLStaticTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs)
