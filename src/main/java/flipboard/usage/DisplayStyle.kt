/*
 * Labels a feed item's display style; checks run in order, so the first matching kind wins.
 */
package flipboard.usage

import flipboard.model.FeedItem
import flipboard.util.VideoUtil

val FeedItem.displayStyle: String
    get() = if (isFlipmagItem) "magazine"
    else if (isImage) "image"
    else if (isRssItem) "rss"
    else if (isVideo) "video_" + VideoUtil.toKey(VideoUtil.getVideoType(this))
    else if (isAMP) "amp_webview"
    else "embedded_webview"
