package flipboard.flip

import android.view.View
import flipboard.toolbox.view.Selectable

object ViewSelectionHelper {
    /**
     * Tells a selectable view it is selected or not; other views take it as their selected state.
     */
    @JvmStatic
    fun setSelected(view: View, selected: Boolean) {
        if (view is Selectable) view.select(selected) else view.isSelected = selected
    }
}
