package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.getColorCompat
import flipboard.util.linkifyDefault

/**
 * [PackageViewHolder] for the intro text of a feed or a group; its section links open their
 * sections.
 */
class IntroViewHolder(parent: ViewGroup, private val actionHandler: SectionFeedView.SectionActionListener) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_intro, parent, false)) {
    private val text: TextView = itemView.findViewById(R.id.package_intro_text)

    override fun bind(packageItem: PackageRow) {
        val intro = packageItem as StatusIntroItem
        text.text = intro.text.linkifyDefault(intro.item.sectionLinks, itemView.context.getColorCompat(R.color.brand_red)) {
            actionHandler.onSectionLinkClick(it)
        }
    }
}
