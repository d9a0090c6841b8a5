/*
 * Binds the header row of a curated package: a cover image, a title, an author avatar and byline,
 * a linkified description and two corner brackets. The constructor inflates the header layout and
 * finds every child view once, and the author click listener is set in init. bind() casts the row
 * to SectionCoverFeedItem and stores it, so the click listener reads whichever header was bound
 * last; a click before the first bind would touch an uninitialised lateinit field.
 */
package flipboard.curatedpackage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.FlipboardManager
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.setTextOrHide
import flipboard.util.buildByline
import flipboard.util.linkifyDefault
import flipboard.util.ImageManager

/**
 * [PackageViewHolder] for package header items.
 */
class PackageHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionFeedView.SectionActionListener) : PackageViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_header, parent, false)) {
    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val image: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val title: TextView = itemView.findViewById(R.id.package_header_title)
    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatar: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val author: TextView = itemView.findViewById(R.id.package_header_author)
    private val subtitle: TextView = itemView.findViewById(R.id.package_header_subtitle)
    private val topLeftBracket: View = itemView.findViewById(R.id.package_header_corner_bracket_top_left)
    private val bottomRightBracket: View = itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)

    /**
     * Set on every bind and read later by the author click listener, so taps always act on the
     * currently bound header.
     */
    private lateinit var packageHeader: SectionCoverFeedItem

    init {
        // Nothing happens on a tap when the bound header has no authorLink.
        authorContainer.setOnClickListener { packageHeader.authorLink?.let { actionHandler.onSectionLinkClick(it) } }
    }

    override fun bind(packageItem: PackageRow) {
        // Any PackageRow that is not a SectionCoverFeedItem fails here with a ClassCastException,
        // so the adapter must only route header rows to this holder.
        packageHeader = packageItem as SectionCoverFeedItem

        val context = itemView.context

        packageHeader.image.let { headerImage ->
            if (headerImage == null) {
                // The whole image container collapses, not just the image view, so no empty frame
                // is left above the title.
                imageContainer.visibility = View.GONE
            } else {
                imageContainer.visibility = View.VISIBLE
                ImageManager.createBuilder(context).load(headerImage).into(image)
            }
        }

        title.text = packageHeader.title

        packageHeader.authorImage.let { authorImage ->
            if (authorImage == null) {
                avatar.visibility = View.GONE
            } else {
                avatar.visibility = View.VISIBLE
                // The avatar is cropped to a circle and shows the default avatar drawable until
                // the author image loads.
                ImageManager.createBuilder(context).circleCrop().placeholder(R.drawable.avatar_default).load(authorImage).into(avatar)
            }
        }

        // The byline is built from the legacy item of the cover, in white with the app typeface,
        // and is handed to setTextOrHide.
        author.setTextOrHide(packageHeader.coverItem.legacyItem.buildByline(
                context,
                context.getColorCompat(R.color.white),
                FlipboardManager.instance.typeface,
                false,
                null))

        // Make the links in the description clickable
        subtitle.setTextOrHide(packageHeader.description?.let {
            // The description's links are coloured with the brand red, and a tap on one is sent to
            // the same onSectionLinkClick handler used for the author link.
            it.linkifyDefault(null, context.getColorCompat(R.color.brand_red), actionHandler::onSectionLinkClick)
        })

        // Show the correct border overlays.
        packageHeader.showHeader.not().let {
            // The value is inverted, so both brackets show only when showHeader is false and are
            // gone when it is true.
            topLeftBracket.visibility = if (it) View.VISIBLE else View.GONE
            bottomRightBracket.visibility = if (it) View.VISIBLE else View.GONE
        }
    }
}
