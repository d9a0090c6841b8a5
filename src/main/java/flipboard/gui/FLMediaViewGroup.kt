package flipboard.gui

import android.content.Context
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.core.R
import flipboard.flip.ViewSelectionHelper
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.model.toValidImage
import flipboard.toolbox.view.Selectable
import flipboard.toolbox.getDrawableCompat
import flipboard.util.ImageManager

/**
 * Custom layout used to configure media tiles used for grid media layouts,
 * showing at most four items with fixed layout rects chosen by the number of items.
 * One or two items show a single tile. With three items, the first tile fills the
 * top half when it is landscape, otherwise the left half.
 *
 * Because an item's views are created and positioned dynamically during
 * a call to [bindItems] and laid out together as a unit, the
 * [MediaItem] subclasses are wrappers marking how each view is bound.
 * This lets a downstream call to [onMeasure] and
 * [onLayout] correctly measure and position the already created
 * views prior to rendering.
 */
class FLMediaViewGroup : ViewGroup, Selectable {

    /**
     * Holds at most four items, trimmed by bindItems; onLayout walks these indices, so it must
     * stay the same size as mediaViews.
     */
    private val mediaItems = mutableListOf<MediaItem>()
    private val mediaViews = mutableListOf<FLMediaView>()
    private val photoMargin: Int
    /**
     * One placeholder instance is shared by every tile that needs one.
     */
    private val placeholderDrawable: Drawable = context.getDrawableCompat(R.color.lightgray_background)
    private var tileRects = arrayOf<RectF>()
    @JvmField
    var selected = false

    constructor(context: Context) : super(context) {
        photoMargin = resources.getDimensionPixelSize(R.dimen.section_item_album_photo_margin)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        photoMargin = resources.getDimensionPixelSize(R.dimen.section_item_album_photo_margin)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        photoMargin = resources.getDimensionPixelSize(R.dimen.section_item_album_photo_margin)
    }

    fun setImages(images: List<Image>, listener: OnClickListener?, longClickListener: OnLongClickListener?) {
        // A drawable takes precedence over a valid image, and images with neither are dropped.
        val imageItems = images.mapNotNull { image ->
            image.drawable?.let { MediaItem.DrawableItem(it) }
                    ?: image.toValidImage()?.let { MediaItem.ValidImageItem(it) }
        }
        bindItems(imageItems, listener, longClickListener)
    }

    fun bindItems(items: List<MediaItem>, listener: OnClickListener?, longClickListener: OnLongClickListener?) {
        // Reuse the existing view when replacing a single tile.
        if (items.size == 1 && mediaViews.size == 1) {
            // The view keeps its foreground, and tileRects stays the single-tile set.
            val mediaView = mediaViews.single()
            mediaView.reset()
            listener?.let { mediaView.setOnClickListener(it) }
            longClickListener?.let { mediaView.setOnLongClickListener(it) }
            mediaView.bindMediaView(items.single())
            return
        }

        // An empty list leaves no views; tileRects keeps its old value but is never read, because
        // mediaItems is empty.
        removeAllViews()
        mediaViews.clear()
        mediaItems.clear()

        if (items.isNotEmpty()) {
            // Bind given media items, selecting tile layout rects according to the number of items given.
            val itemCount = when (items.size) {
                // Two items still collapse to one tile; three stays three, and five or more is
                // capped at four.
                1, 2 -> 1
                else -> 4.coerceAtMost(items.size)
            }

            // Items past the tile count are discarded, so only these are ever bound.
            mediaItems.addAll(items.subList(0, itemCount))

            tileRects = when (itemCount) {
                1 -> SINGLE_TILE_RECTS
                // Only the first item's orientation picks the three-tile arrangement.
                3 -> if (mediaItems[0].isLandscape()) THREE_TOP_RECTS else THREE_LEFT_RECTS
                else -> FOUR_TILE_RECTS
            }
        }

        // Construct image views, with optional listener bindings, for all attached media items.
        for (i in mediaItems.indices) {
            val mediaView = FLMediaView(context).apply {
                foreground = context.getDrawableCompat(R.drawable.rich_item_white_selector)
                listener?.let { setOnClickListener(it) }
                longClickListener?.let { setOnLongClickListener(it) }
            }
            addView(mediaView)
            mediaViews.add(mediaView)
            // The selected flag is read during binding, so it must be set before this call to show
            // on new tiles.
            mediaView.bindMediaView(mediaItems[i])
        }
    }

    private fun FLMediaView.bindMediaView(mediaItem: MediaItem) {
        when (mediaItem) {
            is MediaItem.ValidImageItem -> {
                val image = mediaItem.validImage
                if (image.noCrop) {
                    setScaleType(ImageView.ScaleType.FIT_CENTER)
                }
                setOriginalSize(image.originalWidth, image.originalHeight)
                ViewSelectionHelper.setSelected(this, selected)
                ImageManager.createBuilder(context)
                        .load(image)
                        .apply {
                            if (image.dominantColors.isEmpty()) {
                                // Only bother with an image placeholder if we don't have computed color data
                                placeholder(placeholderDrawable)
                            }
                        }
                        .into(this)
            }
            is MediaItem.DrawableItem -> setDrawable(mediaItem.drawable)
        }
    }

    /**
     * Applies only to views that exist now; views created by a later bindItems get the default
     * selector again.
     */
    fun setMediaViewGroupForeground(drawable: Drawable?) {
        mediaViews.forEach {
            it.foreground = drawable
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val itemCount = mediaViews.size
        // With one view the group takes the child's measured size, and tileRects is not consulted.
        if (itemCount == 1) {
            // Quick return for 1 item case
            mediaViews[0].measure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(mediaViews[0].measuredWidth, mediaViews[0].measuredHeight)
            return
        }

        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Integer division, so an odd margin loses a pixel: 5 gives 2 per side.
        val halfMargin = photoMargin / 2

        for (i in 0 until itemCount) {
            val rect = tileRects[i]
            // Each inner edge gives up half a margin. With w = 1000 and halfMargin = 5, the tile
            // (0.5, 0, 1, 0.5) is 1000 * 0.5 - 5 = 495 wide.
            var tileWidth = rect.width() * w
            if (rect.left != 0f) tileWidth -= halfMargin
            if (rect.right != 1f) tileWidth -= halfMargin
            var tileHeight = rect.height() * h
            if (rect.top != 0f) tileHeight -= halfMargin
            if (rect.bottom != 1f) tileHeight -= halfMargin
            mediaViews[i].measure(
                    MeasureSpec.makeMeasureSpec(tileWidth.toInt(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(tileHeight.toInt(), MeasureSpec.EXACTLY)
            )
        }
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        val h = bottom - top
        val halfMargin = photoMargin / 2
        for (i in mediaItems.indices) {
            val rect = tileRects[i]
            // Inner edges are pushed in by half a margin. With left 0.5 and w = 1000, x = 505; the
            // neighbour ends at 495, leaving a 10px gap.
            val x = if (rect.left == 0f) 0 else (rect.left * w + halfMargin).toInt()
            val y = if (rect.top == 0f) 0 else (rect.top * h + halfMargin).toInt()
            mediaViews[i].layout(x, y, x + mediaViews[i].measuredWidth, y + mediaViews[i].measuredHeight)
        }
    }

    override fun select(value: Boolean): Boolean {
        selected = value
        mediaViews.forEach { ViewSelectionHelper.setSelected(it, value) }
        return value
    }

    /**
     * Basic container used to wrap media items until they get bound
     * into their corresponding [View].
     */
    sealed class MediaItem {
        abstract fun isLandscape(): Boolean

        class DrawableItem(val drawable: Drawable) : MediaItem() {
            /**
             * Landscape means an aspect ratio of at least 1.6: 1600x1000 qualifies, but 1500x1000
             * does not.
             */
            override fun isLandscape() = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight.toFloat() >= 1.6f
        }

        class ValidImageItem(val validImage: ValidImage) : MediaItem() {
            override fun isLandscape() = validImage.isLandscape()
        }
    }

    companion object {
        // Reuse common layout arrays
        private val SINGLE_TILE_RECTS = arrayOf(
                RectF(0f, 0f, 1f, 1f))
        private val THREE_LEFT_RECTS = arrayOf(
                RectF(0f, 0f, 0.5f, 1f),
                RectF(0.5f, 0f, 1f, 0.5f),
                RectF(0.5f, 0.5f, 1f, 1f))
        private val THREE_TOP_RECTS = arrayOf(
                RectF(0f, 0f, 1f, 0.5f),
                RectF(0f, 0.5f, 0.5f, 1f),
                RectF(0.5f, 0.5f, 1f, 1f))
        private val FOUR_TILE_RECTS = arrayOf(
                RectF(0f, 0f, 0.5f, 0.5f),
                RectF(0.5f, 0f, 1f, 0.5f),
                RectF(0f, 0.5f, 0.5f, 1f),
                RectF(0.5f, 0.5f, 1f, 1f))
    }

}
