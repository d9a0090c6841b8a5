package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.core.R
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.VideoLauncher

/**
 * A full-page ad among an article's pages: its image; a tap plays its video, if it has one, or
 * opens its link.
 */
class AdItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var section: Section? = null
    private var videoUrl: String? = null

    fun bindAd(section: Section?, holder: FLAdManager.AdHolder) {
        ImageManager.createBuilder(context).load(holder.asset?.url).into(findViewById<ImageView>(R.id.ad_image))
        setOnClickListener {
            val link = holder.ad.item?.sourceURL
            when {
                videoUrl != null -> VideoLauncher.startVideoActivity(context, videoUrl, holder.ad.metric_values, false, section)
                link != null && this.section != null -> FLAdManager.trackClick(context, this.section!!, holder.ad, link)
            }
        }
    }

    /** Shows whether the ad plays a video. */
    fun setVideoInfo(ad: Ad) {
        videoUrl = ad.item?.h264URL
        findViewById<View>(R.id.ad_play).visibility = if (videoUrl != null) View.VISIBLE else View.GONE
    }

    /** The section the ad's article is read in, which a tap on the ad reports. */
    fun bindItem(section: Section?, item: FeedItem?) {
        this.section = section
    }
}
