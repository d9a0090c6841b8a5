package flipboard.gui

import android.content.Context
import android.text.Editable
import android.util.AttributeSet

/**
 * A field for a user name: letters, digits and underscores, at most [MAX_LENGTH] of them. Its
 * listener hears each time the name turns valid or invalid.
 */
class UsernameEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FLEditText(context, attrs) {
    private var onStateChanged: (() -> Unit)? = null

    var isValid = false
        private set

    init {
        addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                val valid = NAME.matches(editable)
                if (valid != isValid) {
                    isValid = valid
                    onStateChanged?.invoke()
                }
            }
        })
    }

    fun setOnStateChanged(listener: () -> Unit) {
        onStateChanged = listener
    }

    companion object {
        const val MAX_LENGTH = 30
        private val NAME = Regex("[A-Za-z0-9_]{1,$MAX_LENGTH}")
    }
}
