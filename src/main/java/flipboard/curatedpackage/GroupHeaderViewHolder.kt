/*
 * Fills a group's header row from a FranchiseHeaderItem, hiding the title or the description when
 * it has no text.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.setTextOrHide

/**
 * [PackageViewHolder] for the title row of a group of items.
 */
class GroupHeaderViewHolder(parent: ViewGroup) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_group_header, parent, false)) {
    private val title: TextView = itemView.findViewById(R.id.package_group_header_title)
    private val description: TextView = itemView.findViewById(R.id.package_group_header_description)

    override fun bind(packageItem: PackageRow) {
        // The cast relies on the adapter giving this holder only FranchiseHeaderItem rows; any
        // other row type throws ClassCastException.
        val header = packageItem as FranchiseHeaderItem
        title.setTextOrHide(header.title)
        description.setTextOrHide(header.description)
    }
}
