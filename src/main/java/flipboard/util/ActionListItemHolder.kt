/*
 * Inflates one action list row into the given parent without attaching it, then looks up its
 * title, description, icon and selected-icon views once in init so callers can fill them in
 * directly.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R

public class ActionListItemHolder(parent: ViewGroup) {
    val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.action_list_item, parent, false)
    val titleView: TextView
    val descriptionView: TextView
    val iconView: ImageView
    val selectedIconView: View

    init {
        titleView = itemView.findViewById<TextView>(R.id.action_list_item_title)
        descriptionView = itemView.findViewById<TextView>(R.id.action_list_item_description)
        iconView = itemView.findViewById<ImageView>(R.id.action_list_item_icon)
        selectedIconView = itemView.findViewById<View>(R.id.action_list_item_selected_icon)
    }
}
