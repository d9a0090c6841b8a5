/*
 * Feeds a RecyclerView from a list of ListItem rows. getItemViewType reads each row's viewType,
 * onCreateViewHolder maps HEADER or CONTENT to a holder, and onBindViewHolder hands the row to
 * that holder's bind. Each holder sets every view and click listener it owns on each bind, because
 * RecyclerView reuses holders for other rows.
 */
package flipboard.gui.section

import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager

class SectionAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Assigning a new list does not notify the RecyclerView; the caller must trigger a notify call
     * afterwards.
     */
    var items: List<ListItem> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any viewType other than HEADER or CONTENT throws, so every row must carry one of these
        // two values.
        return when (viewType) {
            ListItem.HEADER -> HeaderViewHolder(parent)
            ListItem.CONTENT -> ContentViewHolder(parent)
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    /**
     * The cast holds because onCreateViewHolder only returns BaseViewHolder subclasses.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BaseViewHolder).bind(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    abstract class BaseViewHolder : RecyclerView.ViewHolder {
        constructor(itemView: View) : super(itemView)

        abstract fun bind(item: ListItem)
    }

    /**
     * The layout is inflated with attachToRoot false, leaving RecyclerView to attach it.
     */
    private class HeaderViewHolder(parent: ViewGroup) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_header, parent, false)) {
        private val titleView: TextView
        private val actionView: TextView

        init {
            titleView = itemView.findViewById(R.id.list_header_title)
            actionView = itemView.findViewById(R.id.list_header_action)
        }

        override fun bind(item: ListItem) {
            // Throws ClassCastException if a row that is not a HeaderItem reports the HEADER view
            // type.
            item as HeaderItem
            titleView.text = item.title
            actionView.setTextOrHide(item.actionLabel)
            // The listener is replaced on every bind so a recycled holder runs the current row's
            // action.
            actionView.setOnClickListener { item.doAction() }
        }
    }

    private class ContentViewHolder(parent: ViewGroup) : BaseViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item, parent, false)) {
        private val iconView: ImageView
        private val badgeView: AttributionBadgeView
        private val titleView: TextView
        private val descriptionView: TextView
        private val actionView: ImageView

        init {
            iconView = itemView.findViewById(R.id.list_item_icon)
            badgeView = itemView.findViewById(R.id.list_item_icon_badge)
            titleView = itemView.findViewById(R.id.list_item_title)
            descriptionView = itemView.findViewById(R.id.list_item_description)
            actionView = itemView.findViewById(R.id.list_item_action)
        }

        /**
         * A row that is neither an IconItem nor a ContentItem leaves the views as the previous
         * binding set them.
         */
        override fun bind(item: ListItem) {
            // IconItem rows show a resource icon with neither badge nor action icon, and taps go
            // to item.onClick.
            if (item is IconItem) {
                iconView.setImageResource(item.iconResId)
                badgeView.visibility = View.GONE
                titleView.text = item.title
                descriptionView.setTextOrHide(item.description)

                actionView.visibility = View.GONE
                itemView.setOnClickListener { item.onClick() }
            } else if (item is ContentItem) {
                val context = itemView.context
                val imageRequest = item.image
                // The image is requested at item.imageSize, and circleCrop is applied only when
                // circular is true.
                val imageCreator = ImageManager.createBuilder(context).size(item.imageSize)
                (if (item.circular) imageCreator.circleCrop() else imageCreator).load(imageRequest).into(iconView)

                // Only an attribution exactly equal to "twitter" shows the TWEET badge; null or
                // any other value hides it.
                if (item.attribution == "twitter") {
                    badgeView.setAttribution(AttributionBadgeView.AttributionType.TWEET)
                    badgeView.visibility = View.VISIBLE
                } else {
                    badgeView.visibility = View.GONE
                }

                titleView.text = item.title
                descriptionView.setTextOrHide(item.description)
                // Tapping the row opens the item, while the action icon handled below calls
                // onDetail instead.
                itemView.setOnClickListener { item.openItem() }

                // Optional action icon, tinted when a tint color is given
                if (item.iconResId != 0) {
                    var drawable: Drawable? = ContextCompat.getDrawable(itemView.context, item.iconResId)
                    // Tinting needs both a resolved drawable and a nonzero iconTint, which is
                    // passed to getColorCompat as a color resource id.
                    if (drawable != null && item.iconTint != 0) {
                        val tint = itemView.context.getColorCompat(item.iconTint)
                        drawable = ColorUtils.tintDrawable(drawable, tint)
                    }

                    actionView.setImageDrawable(drawable)
                    actionView.visibility = View.VISIBLE
                } else {
                    // The icon is hidden explicitly, or a recycled holder would still show the
                    // previous row's icon.
                    actionView.visibility = View.GONE
                }

                // The listener is set even when the icon is hidden; a null onDetail makes the tap
                // do nothing.
                actionView.setOnClickListener { view -> item.onDetail?.invoke() }
            }
        }
    }
}
