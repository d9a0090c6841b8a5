/*
 * Binds small, medium and large post rows, all of which share one set of view ids. The constructor
 * finds the views, and init wires a row click and an overflow click that read the lateinit
 * postItem, so bind() must run before any tap. bind() fills the image group (or a grey
 * placeholder), the play icon, the title with an optional coloured number prefix, and a dot-joined
 * subtitle of section, age and author. It also sets a premium icon and, where the layout has one,
 * the excerpt.
 */
package flipboard.curatedpackage

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaViewGroup
import flipboard.model.Image
import flipboard.model.toValidImage
import flipboard.service.FlipboardManager
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.getDrawableCompat
import flipboard.toolbox.nullIfEmpty
import flipboard.toolbox.setTextOrHide
import flipboard.util.formatTimeAgo
import flipboard.util.linkifySectionLinks

/**
 * [PackageViewHolder] for small, medium and large post items.
 */
class PackagePostViewHolder(itemView: View, private val actionHandler: SectionFeedView.SectionActionListener) : PackageViewHolder(itemView) {
    private val imageGroup: FLMediaViewGroup = itemView.findViewById(R.id.package_item_post_image_group)
    private val playIcon: View = itemView.findViewById(R.id.package_item_post_play_icon)
    private val title: TextView = itemView.findViewById(R.id.package_item_post_title)
    private val subtitle: TextView = itemView.findViewById(R.id.package_item_post_subtitle)
    private val overflow: View = itemView.findViewById(R.id.package_item_post_overflow)
    private val excerpt: TextView? = itemView.findViewById(R.id.package_item_post_excerpt)
    /**
     * Resolved on first use and then reused across binds, since the number colour never changes
     * for a holder.
     */
    private val numberTextColor: Int by lazy { itemView.context.getColorCompat(R.color.brand_red) }
    /**
     * A single grey drawable built once per holder, used when a post has no image list.
     */
    private val placeholderImage: Image by lazy { Image().apply { drawable = itemView.context.getDrawableCompat(R.color.gray_medium) } }

    private lateinit var postItem: PackagePostItem<*>

    init {
        // A tap on the row passes the typed item, while the overflow passes its legacyItem along
        // with the tapped view.
        itemView.setOnClickListener { actionHandler.onItemClick(postItem.item, itemView) }
        overflow.setOnClickListener { actionHandler.onOverflow(postItem.item.legacyItem, it, itemView) }
    }

    override fun bind(packageItem: PackageRow) {
        postItem = packageItem as PackagePostItem<*>

        // Only a null image list gets the placeholder; an empty list is passed through as an empty
        // list.
        val items = postItem.images?.map { FLMediaViewGroup.MediaItem.ValidImageItem(it) } ?: listOf(FLMediaViewGroup.MediaItem.DrawableItem(placeholderImage.drawable!!))
        imageGroup.bindItems(items, null, null)

        playIcon.visibility = if (postItem.isVideo) View.VISIBLE else View.GONE

        title.text = if (postItem.label == null) {
            postItem.title
        } else {
            // With label 3 and title "Foo" the text becomes "3. Foo", where only "3. " carries the
            // colour span.
            SpannableStringBuilder().let {
                val colorSpan = ForegroundColorSpan(numberTextColor)
                val spanStart = it.length
                it.append(postItem.label.toString() + ". ")
                it.setSpan(colorSpan, spanStart, it.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                it.append(postItem.title)
                // The builder is copied into an immutable SpannedString before it is set on the
                // view.
                SpannedString(it)
            }
        }

        val context = itemView.context
        val grey = context.getColorCompat(R.color.gray_medium)
        val typeface = FlipboardManager.instance.typeface
        // nullIfEmpty turns blank parts into null, so listOfNotNull drops them and no doubled
        // separators appear.
        val sectionTitle = postItem.sectionLink?.title?.nullIfEmpty()
        val date = postItem.item.dateCreated?.let { formatTimeAgo(it, context) }
        val authorName = postItem.authorName?.nullIfEmpty()
        val dot = context.getString(R.string.dot_separator)
        subtitle.setTextOrHide(if (postItem.sectionLink == null) {
            // For example, section "Tech", no date and author "Ann" give "Tech", the dot
            // separator, then "Ann".
            listOfNotNull(sectionTitle, date, authorName).joinToString(dot)
        } else {
            // The same joined text is passed through linkifySectionLinks with the one section
            // link, in grey and the app typeface; a tap goes to onSectionLinkClick.
            listOfNotNull(sectionTitle, date, authorName).joinToString(dot).linkifySectionLinks(
                    listOf(postItem.sectionLink!!),
                    grey,
                    typeface,
                    false,
                    actionHandler::onSectionLinkClick)
        })
        // The bolt goes on the start side for premium posts; 0 clears any icon left from an
        // earlier bind of this recycled view.
        subtitle.setCompoundDrawablesWithIntrinsicBounds(if (postItem.isPremium) R.drawable.ic_redbolt else 0, 0, 0, 0)

        // Only layouts that contain an excerpt view get one; for the others findViewById returned
        // null and this step is skipped.
        excerpt?.let { it.setTextOrHide(postItem.excerpt) }
    }
}
