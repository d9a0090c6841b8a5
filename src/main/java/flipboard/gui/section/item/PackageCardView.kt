/*
 * Fills an inflated card layout from a feed item: setItem shows the image when the item has one
 * and sets the title and excerpt views.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager

/**
 * A card for an item: its image, if it has one, its title and its excerpt.
 */
class PackageCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val imageView: FLMediaView
    private val titleView: TextView
    private val excerptView: TextView

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.package_card, this)
        // The views are looked up only after the layout is inflated into this view.
        imageView = findViewById(R.id.package_card_image)
        titleView = findViewById(R.id.package_card_title)
        excerptView = findViewById(R.id.package_card_excerpt)
    }

    fun setItem(item: FeedItem) {
        val image = item.availableImage
        // When the item has no own, inline or poster image, the image view is hidden and nothing
        // is loaded.
        imageView.visibility = if (image != null) View.VISIBLE else View.GONE
        if (image != null) {
            ImageManager.createBuilder(context).load(image).into(imageView)
        }
        titleView.setTextOrHide(item.title)
        // Uses the item's full text when it has no excerpt.
        excerptView.setTextOrHide(item.excerptText ?: item.text)
    }
}
