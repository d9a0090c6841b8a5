/*
 * Shows a video ad's poster and plays the ad on a tap.
 */
package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.VideoAdPlayback

/**
 * A video ad among an article's pages: its poster, and a tap plays it.
 */
class VideoAdItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setAdItem(section: Section?, item: FeedItem?) {
        // When there is no poster, it falls back to the item's first available image.
        ImageManager.createBuilder(context).load(item?.posterImage ?: item?.availableImage).into(findViewById<ImageView>(R.id.video_ad_poster))
        val videoAd = VideoAdPlayback(item, section)
        // Each call makes a new playback and replaces the tap listener, so only the latest item
        // plays.
        setOnClickListener { videoAd.play(it) }
    }
}
