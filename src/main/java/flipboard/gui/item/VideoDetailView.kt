package flipboard.gui.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.util.ImageManager

/**
 * A video item in the item screen: its poster and title. The poster carries the item, and a tap
 * on it plays the video (the screen's onDetailImageClicked).
 */
class VideoDetailView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setItem(item: FeedItem) {
        val poster = findViewById<ImageView>(R.id.detail_video_poster)
        poster.tag = item
        ImageManager.createBuilder(context).load(item.posterImage ?: item.availableImage).into(poster)
        findViewById<TextView>(R.id.detail_video_title).text = item.title
    }
}
