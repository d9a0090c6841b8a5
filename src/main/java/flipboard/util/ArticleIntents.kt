package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Intents for the screens that show an item, a page or the app's start.
 */
object ArticleIntents {
    /**
     * The detail screen for item itemId of the section sectionId.
     */
    @JvmStatic
    fun newIntentForArticle(context: Context, itemId: String?, sectionId: String?, openInFlipboard: Boolean, navFrom: String?): Intent =
            Intent(context, DetailActivity::class.java)
                    .putExtra("extra_current_item", itemId)
                    .putExtra("extra_section_id", sectionId)
                    .putExtra("extra_open_in_flipboard", openInFlipboard)
                    .putExtra("flipboard_nav_from", navFrom)

    /**
     * Whether the app shows the item's content itself (a flipmag, an RSS item or an AMP page),
     * rather than the web page it links to.
     */
    @JvmStatic
    fun shouldOpenInFlipboard(context: Context, item: FeedItem): Boolean = item.isFlipmagItem || item.isRssItem || item.isAMP

    @JvmStatic
    @JvmOverloads
    fun openArticle(activity: Activity, item: FeedItem, section: Section, intent: Intent, options: Bundle? = null) {
        activity.startActivity(intent, options)
    }

    /**
     * The detail screen showing the page at url.
     */
    @JvmStatic
    fun openUrl(activity: Activity, section: Section?, url: String, navFrom: String) {
        activity.startActivity(Intent(activity, DetailActivity::class.java)
                .putExtra("detail_open_url", url)
                .putExtra("extra_section_id", section?.feed?.remoteid)
                .putExtra("flipboard_nav_from", navFrom))
    }

    /**
     * The screen where the magazine's owner manages its contributors.
     */
    @JvmStatic
    fun editContributors(activity: Activity, sectionId: String, navFrom: String) {
        activity.startActivity(Intent().setClassName(activity, "flipboard.activities.MagazineContributorsActivity")
                .putExtra("extra_section_id", sectionId)
                .putExtra("flipboard_nav_from", navFrom))
    }

    /**
     * The app's first screen after the start.
     */
    @JvmStatic
    fun create(context: Context): Intent = LaunchActivity.createIntent(context, "firstlaunch")
}
