/*
 * Holds one publisher ad view, centred at its own size, and keeps the feed item it stands for.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A DFP banner ad in a feed: the publisher ad view DFP delivered, centred.
 */
class PublisherAdItemView(context: Context) : FrameLayout(context) {
    private var fromBriefing = false
    var item: FeedItem? = null
        private set

    fun setFromBriefing(fromBriefing: Boolean) {
        this.fromBriefing = fromBriefing
    }

    fun setPublisherAdView(adView: com.google.android.gms.ads.a.d) {
        // Drops any earlier ad and detaches the new one from a former parent, since Android
        // refuses to add a view that already has a parent.
        removeAllViews()
        (adView.parent as? ViewGroup)?.removeView(adView)
        addView(adView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER))
    }

    fun setItem(section: Section?, item: FeedItem?) {
        this.item = item
    }
}
