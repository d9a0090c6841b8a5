package flipboard.gui

import android.text.Editable
import android.text.TextWatcher

/**
 * A text watcher that does nothing until told to; subclasses override what they need.
 */
open class SimpleTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable) {}
}
