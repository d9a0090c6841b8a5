/*
 * Builds a PopupMenu anchored to a view; showing it is left to callers through menu. Each added
 * item runs its action on click and returns true to mark the click handled.
 */
package flipboard.gui

import android.support.v7.widget.PopupMenu
import android.view.View
import flipboard.activities.FlipboardActivity

/**
 * A pop-up menu under anchor whose entries run an action when chosen.
 */
class OverflowMenu(private val activity: FlipboardActivity, anchor: View) {
    val menu = PopupMenu(activity, anchor)

    fun addItem(title: String, action: () -> Unit) {
        menu.menu.add(title).setOnMenuItemClickListener {
            action()
            true
        }
    }

    fun addResourceItem(titleId: Int, enabled: Boolean, action: () -> Unit) {
        // A disabled item stays listed but cannot be chosen.
        menu.menu.add(titleId).setEnabled(enabled).setOnMenuItemClickListener {
            action()
            true
        }
    }
}
