package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.ads.selectLargestMp4
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.VideoLauncher
import flipboard.util.getActivity

/**
 * A video ad among an article's pages: its poster, and a tap plays it.
 */
class VideoAdItemView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /** Where the ad stopped and the quartiles it has reported, so that a replay resumes and reports none twice. */
    private var position = 0
    private var firedQuartiles = BooleanArray(5)

    fun setAdItem(section: Section?, item: FeedItem?) {
        ImageManager.createBuilder(context).load(item?.posterImage ?: item?.availableImage).into(findViewById<ImageView>(R.id.video_ad_poster))
        setOnClickListener {
            VideoLauncher.playVideoWithAnimation(getActivity(), this, item, selectLargestMp4(item?.vast?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles)?.url,
                    item?.flintAd?.metric_values, false, position, firedQuartiles, section) { position = it.getIntExtra("vast_seek_to", 0); firedQuartiles = it.getBooleanArrayExtra("video_fired_imp")!! }
        }
    }
}
