package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.AccountLoginActivity
import flipboard.activities.DetailActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.ServiceListActivity
import flipboard.model.ConfigService
import flipboard.gui.section.SectionLauncher
import flipboard.activities.MagazineContributorsActivity
import flipboard.model.FeedItem
import flipboard.model.Magazine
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
     * The section screen of magazine.
     */
    @JvmStatic
    fun openMagazine(context: Context, magazine: Magazine, navFrom: String) {
        SectionLauncher.forSectionDetails(magazine.remoteid, magazine.title, magazine.service, magazine.feedType, magazine.imageURL).launch(context, navFrom)
    }

    /**
     * The screen where the magazine's owner manages its contributors.
     */
    @JvmStatic
    fun editContributors(activity: Activity, sectionId: String, navFrom: String) {
        activity.startActivity(Intent(activity, MagazineContributorsActivity::class.java)
                .putExtra("extra_section_id", sectionId)
                .putExtra("flipboard_nav_from", navFrom))
    }

    /**
     * The screen where the user signs in or makes an account.
     */
    @JvmStatic
    fun openLoginFlow(activity: Activity, navFrom: String) {
        activity.startActivity(Intent(activity, AccountLoginActivity::class.java).putExtra(AccountLoginActivity.EXTRA_NAV_FROM, navFrom))
    }

    /**
     * The screen listing the sections of service's folder at pageKey, under title (the service's
     * name when null).
     */
    @JvmStatic
    fun launchServiceFolder(activity: Activity, service: ConfigService, pageKey: String, title: String?) {
        activity.startActivity(Intent(activity, ServiceListActivity::class.java)
                .putExtra("key_account_id", service.id)
                .putExtra("key_pagekey", pageKey)
                .putExtra("key_title", title))
    }

    /**
     * The app's first screen after the start.
     */
    @JvmStatic
    fun create(context: Context): Intent = LaunchActivity.createIntent(context, "firstlaunch")
}
