/*
 * Holds a plain full-width view of the spacer height; bind does nothing because the row shows no
 * content.
 */
package flipboard.curatedpackage

import android.view.View
import android.view.ViewGroup
import android.support.v7.widget.RecyclerView
import flipboard.app.R

/**
 * [PackageViewHolder] for the blank row that ends the feed.
 */
class SpacerViewHolder(parent: ViewGroup) : PackageViewHolder(View(parent.context).apply {
    layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, parent.resources.getDimensionPixelSize(R.dimen.package_end_spacer_height))
}) {
    override fun bind(packageItem: PackageRow) {
    }
}
