package flipboard.gui.item

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.activities.DetailActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * An image in full under the item screen's toolbar: an image item, or an image by its URL. A tap
 * on it is passed on.
 */
class ImageDetailView private constructor(context: Context, item: FeedItem?) : FrameLayout(context) {
    private val imageView: ImageView

    init {
        View.inflate(context, R.layout.detail_item_image, this)
        imageView = findViewById(R.id.detail_image)
        DetailActivity.configureToolbar(this, item, context as DetailActivity)
    }

    constructor(context: Context, imageUrl: String?) : this(context, null as FeedItem?) {
        ImageManager.createBuilder(context).load(imageUrl).into(imageView)
    }

    constructor(context: Context, section: Section?, item: FeedItem) : this(context, item) {
        ImageManager.createBuilder(context).load(item.availableImage).into(imageView)
    }

    fun setOnSingleTapListener(listener: () -> Unit) = imageView.setOnClickListener { listener() }
}
