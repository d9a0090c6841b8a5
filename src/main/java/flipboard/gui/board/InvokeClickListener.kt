/*
 * Adapts a Kotlin lambda into a View.OnClickListener that forwards the clicked view.
 */
package flipboard.gui.board

import android.view.View

internal class InvokeClickListener(private val callback: (View?) -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        callback(v)
    }
}
