package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import com.rengwuxian.materialedittext.MaterialEditText

/**
 * The app's text field: a floating label, and checks that show their message under the text.
 */
open class FLEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : MaterialEditText(context, attrs)
