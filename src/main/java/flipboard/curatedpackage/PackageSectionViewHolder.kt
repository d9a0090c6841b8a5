/*
 * Binds small, medium and large section rows, which share the same view ids. The constructor finds
 * the views, and init wires row and overflow clicks that read the lateinit sectionItem set by
 * bind(), so bind() must run before a tap. bind() loads the section image, sets the title, shows
 * or hides the circular avatar and sets the author text.
 */
package flipboard.curatedpackage

import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager

/**
 * [PackageViewHolder] for small, medium and large section items.
 */
class PackageSectionViewHolder(itemView: View, actionHandler: SectionFeedView.SectionActionListener) : PackageViewHolder(itemView) {
    private val image: FLMediaView = itemView.findViewById(R.id.package_item_section_image)
    private val overflow: View = itemView.findViewById(R.id.package_item_section_overflow)
    private val title: TextView = itemView.findViewById(R.id.package_item_section_title)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_item_section_avatar)
    private val author: TextView = itemView.findViewById(R.id.package_item_section_author)

    /**
     * Replaced on each bind, so the click listeners always use the row now shown by this recycled
     * view.
     */
    private lateinit var sectionItem: PackageSectionItem

    init {
        itemView.setOnClickListener { actionHandler.onItemClick(sectionItem.item, itemView) }
        overflow.setOnClickListener { actionHandler.onOverflow(sectionItem.item.legacyItem, it, itemView) }
    }

    override fun bind(packageItem: PackageRow) {
        // A row of any other type fails here with a ClassCastException.
        sectionItem = packageItem as PackageSectionItem

        val context = itemView.context
        // The image is loaded with no null check and no placeholder, unlike the avatar below.
        ImageManager.createBuilder(context).load(sectionItem.image).into(image)
        title.text = sectionItem.title
        sectionItem.avatar.let { authorImage ->
            if (authorImage == null) {
                // Hiding the avatar on a null image keeps a recycled view from showing the avatar
                // of an earlier row.
                avatar.visibility = View.GONE
            } else {
                avatar.visibility = View.VISIBLE
                ImageManager.createBuilder(context).circleCrop().placeholder(R.drawable.avatar_default).load(authorImage).into(avatar)
            }
        }
        author.setTextOrHide(sectionItem.author)
    }
}
