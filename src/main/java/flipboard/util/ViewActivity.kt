/*
 * Walks the view's context down the ContextWrapper base contexts until one is a FlipboardActivity,
 * and returns it.
 */
package flipboard.util

import android.content.ContextWrapper
import android.view.View
import flipboard.activities.FlipboardActivity

/**
 * The activity that shows this view.
 */
fun View.getActivity(): FlipboardActivity {
    var context = context
    while (context !is FlipboardActivity) context = (context as ContextWrapper).baseContext
    return context
}
