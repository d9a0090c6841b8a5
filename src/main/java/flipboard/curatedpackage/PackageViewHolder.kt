/*
 * Shared base for package view holders; the adapter calls bind() with each PackageRow.
 */
package flipboard.curatedpackage

import android.support.v7.widget.RecyclerView
import android.view.View

abstract class PackageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(packageItem: PackageRow)
}
