/*
 * Binds a FranchiseSectionLinkItem to one "more" label and sends taps on it to the handler's
 * onSectionLinkClick.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.Format

/**
 * [PackageViewHolder] for the row after a group that opens the group's section.
 */
class GroupActionsViewHolder(parent: ViewGroup, private val actionHandler: SectionFeedView.SectionActionListener) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_group_actions, parent, false)) {
    private val more: TextView = itemView.findViewById(R.id.package_group_actions_more)
    private lateinit var linkItem: FranchiseSectionLinkItem

    init {
        // Set once but reads linkItem at tap time, so it opens the link last bound to this
        // recycled holder; a tap before any bind would throw.
        more.setOnClickListener { actionHandler.onSectionLinkClick(linkItem.link) }
    }

    override fun bind(packageItem: PackageRow) {
        linkItem = packageItem as FranchiseSectionLinkItem
        val context = itemView.context
        // A titled link fills the format string with its title; a link with no title gets the
        // plain label.
        more.text = linkItem.link.title?.let { Format.format(context.getString(R.string.package_group_more_format), it) }
                ?: context.getString(R.string.package_group_more)
    }
}
