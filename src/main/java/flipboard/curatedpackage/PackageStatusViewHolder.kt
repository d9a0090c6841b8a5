/*
 * Binds a package status row to its views and sends taps to the section action listener. The click
 * handlers are set up once in init and read whatever PackageStatusItem the latest bind stored, so
 * bind must run before any tap. Each bind rewrites every view, including the icon's visibility, so
 * a reused holder shows nothing left over from its earlier item.
 */
package flipboard.curatedpackage

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.toolbox.Format
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager
import flipboard.util.formatDateTime
import flipboard.util.linkifyDefault

internal class PackageStatusViewHolder(
    itemView: View,
    private val listener: SectionFeedView.SectionActionListener
) : PackageViewHolder(itemView) {

    private val statusNumberView: TextView = itemView.findViewById(R.id.package_item_status_number)
    private val statusTextView: TextView = itemView.findViewById(R.id.package_item_status_text)
    private val timestampView: TextView = itemView.findViewById(R.id.package_item_status_timestamp)
    private val serviceIconView: ImageView = itemView.findViewById(R.id.package_item_status_service_icon)
    private val authorContainer: View = itemView.findViewById(R.id.package_item_status_author_container)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_item_status_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_item_status_author)
    private val usernameView: TextView = itemView.findViewById(R.id.package_item_status_username)
    private val overflowButton: View = itemView.findViewById(R.id.package_item_status_overflow)

    /**
     * Only bind sets this, so a tap before the first bind throws because the property is still
     * uninitialized.
     */
    private lateinit var statusItem: PackageStatusItem

    init {
        itemView.setOnClickListener { listener.onItemClick(statusItem.item, itemView) }
        // Does nothing when the item has no source URL.
        serviceIconView.setOnClickListener { statusItem.sourceUrl?.let { listener.onUrlClick(it) } }
        // Ignored when the author has no section link.
        authorContainer.setOnClickListener { statusItem.item.authorSectionLink?.let { listener.onSectionLinkClick(it) } }
        overflowButton.setOnClickListener { listener.onOverflow(statusItem.item.legacyItem, overflowButton, itemView) }
    }

    override fun bind(packageItem: PackageRow) {
        // Throws ClassCastException if given any other PackageRow.
        statusItem = packageItem as PackageStatusItem

        statusNumberView.setTextOrHide(statusItem.numberLabel)
        with(itemView.context) {
            // A null status text clears the view. Otherwise section links are drawn in brand red,
            // and tapping one passes it to the listener.
            statusTextView.text = statusItem.text?.linkifyDefault(statusItem.sectionLinks, getColorCompat(R.color.brand_red)) {
                link -> listener.onSectionLinkClick(link)
            }
            // Cleared when the creation time is missing.
            timestampView.text = statusItem.createdAt?.let { formatDateTime(it, this) }

            // Visibility is set in both branches so a reused holder never keeps the icon of an
            // earlier item.
            statusItem.iconUrl?.let {
                serviceIconView.visibility = View.VISIBLE
                ImageManager.createBuilder(this).load(it).into(serviceIconView)
                // A gray tint marks an icon whose tap does nothing because there is no source URL,
                // and white is used otherwise.
                serviceIconView.setColorFilter(getColorCompat(if (statusItem.sourceUrl == null) R.color.gray_medium else R.color.white))
            } ?: run {
                serviceIconView.visibility = View.GONE
            }

            // Loaded again on every bind, cropped to a circle, with the default avatar shown until
            // the image arrives.
            ImageManager.createBuilder(this).circleCrop().placeholder(R.drawable.avatar_default).load(statusItem.authorImage).into(avatarView)

            authorView.text = statusItem.authorName
            // The username is put into the format string resource, and a null username gives null
            // text.
            usernameView.setTextOrHide(statusItem.authorUsername?.let { Format.format(getString(R.string.flipboard_username_format), it) })
        }
    }

    companion object
}
