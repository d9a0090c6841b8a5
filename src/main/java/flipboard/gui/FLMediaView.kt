package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.util.ImageManager

/**
 * Shows an image. An image that is to load on demand (on mobile data) loads when tapped; while a
 * GIF downloads, its progress is kept.
 */
open class FLMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var imageView: ImageView? = null

    var originalWidth = 0
        private set
    var originalHeight = 0
        private set
    var downloadProgress = 0f
        private set

    fun getOrCreateImageView(): ImageView = imageView ?: ImageView(context).also {
        it.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        imageView = it
    }

    fun setOriginalSize(width: Int, height: Int) {
        originalWidth = width
        originalHeight = height
    }

    fun setDownloadProgress(progress: Float) {
        downloadProgress = progress
    }

    /**
     * The image waits for a tap to load.
     */
    fun setOnDemandImageUrl(request: ImageManager.ImageRequest) {
        setOnClickListener {
            setOnClickListener(null)
            request.skipOnDemand().into(this)
        }
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        getOrCreateImageView().scaleType = scaleType
    }

    fun setDrawable(drawable: Drawable?) {
        getOrCreateImageView().setImageDrawable(drawable)
    }

    /**
     * Empties the view for reuse.
     */
    fun reset() {
        imageView?.setImageDrawable(null)
        setOnClickListener(null)
        isClickable = false
        downloadProgress = 0f
    }

    /**
     * An animated image plays while its view is active, as while its page shows.
     */
    fun setActive(active: Boolean) {
        (imageView?.drawable as? Animatable)?.let { if (active) it.start() else it.stop() }
    }

    fun setBitmap(bitmap: Bitmap) {
        getOrCreateImageView().setImageBitmap(bitmap)
    }

    fun setBitmap(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }
}
