package flipboard.gui.actionbar

import android.content.Context
import android.support.v7.widget.Toolbar
import android.util.AttributeSet

/**
 * The app's toolbar; several listeners can hear taps on its menu items.
 */
open class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {
    private val menuItemClickListeners = ArrayList<Toolbar.OnMenuItemClickListener>()

    init {
        setOnMenuItemClickListener { item -> menuItemClickListeners.any { it.onMenuItemClick(item) } }
    }

    /**
     * Adds listener to those told of a tap on a menu item, in the order added, until one takes it.
     */
    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        menuItemClickListeners.add(listener)
    }
}
