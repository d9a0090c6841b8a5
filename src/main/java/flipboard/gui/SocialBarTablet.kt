package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.Format

/**
 * The bar beside an item on tablets: the item's actions, its comment count, and a button back to
 * the section the user came from. It follows the item's comments.
 */
class SocialBarTablet(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {
    lateinit var item: FeedItem
    lateinit var primaryItem: FeedItem
    lateinit var originalItem: FeedItem
    lateinit var toolbar: FLToolbar
    var section: Section? = null
    var service: ConfigService? = null

    /** Shows bar's item: its service and its comment count. */
    fun initViews(bar: SocialBarTablet) {
        bar.findViewById<TextView>(R.id.social_bar_comments).text = Format.format(context.getString(R.string.social_bar_comments_format),
                bar.service?.displayName() ?: bar.primaryItem.service, bar.originalItem.commentary.commentCount)
    }

    override fun onCommentaryChanged(item: FeedItem) {
        post { initViews(this) }
    }

    /** Goes back to the section the user came from. */
    class OriginClickListener(bar: SocialBarTablet, section: Section, navFrom: String?) : FLToolbar.SwitchAppClickListener(bar, section, navFrom)
}
