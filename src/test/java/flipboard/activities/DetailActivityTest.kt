/*
 * Tests the article detail screen for each kind of item the test server's feeds carry. These are
 * web pages, RSS articles shown through the server's HTML template, images, videos, flipmags with
 * related stories, and metered articles. loaded() creates a section and pages through its whole
 * feed so that every item can be found. open() builds DetailActivity from an intent made the way
 * ArticleIntents makes it, and content() returns the first child of the root content view, which
 * is the view picked for the item. Several tests also drive the WebView client directly to check
 * where links go.
 */
package flipboard.activities

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.support.v4.view.ViewPager
import android.view.View
import android.webkit.WebView
import flipboard.app.flipping.FlipPager
import flipboard.core.R
import flipboard.gui.FLWebView
import flipboard.gui.RoadBlock
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.item.FlipmagDetailView
import flipboard.gui.item.ImageDetailView
import flipboard.gui.item.RelatedStoriesView
import flipboard.gui.item.RssDetailView
import flipboard.gui.item.VideoDetailView
import flipboard.gui.item.WebDetailView
import flipboard.model.ConfigSetting
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.UserService
import flipboard.service.Account
import flipboard.service.ConfigLoader
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.service.ServerTest
import flipboard.util.ArticleIntents
import flipboard.util.isSaveAllowed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import flipboard.service.await

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest : ServerTest() {
    /** The section, with every page of its feed loaded from the server stand-in. */
    private fun loaded(remoteId: String, service: String = "flipboard"): Section {
        val section = manager.user.getOrCreateSection(remoteId, null, service, null, null)
        FeedUpdater.refreshSection(section, true)
        await { section.lastUpdateTime > 0 && !section.isLoading }
        // Each loadMore is awaited before endOfFeed is read again, so items from later pages are
        // in the section before any open; a feed that never reports its end keeps this loop going.
        while (!section.endOfFeed) {
            FeedUpdater.loadMore(section)
            await { !section.isLoading }
        }
        return section
    }

    private fun open(intent: Intent): DetailActivity = Robolectric.buildActivity(DetailActivity::class.java, intent).setup().get()

    /**
     * itemId may be null, as when an image is opened by URL only.
     */
    private fun open(section: Section, itemId: String?) = open(ArticleIntents.newIntentForArticle(RuntimeEnvironment.getApplication(), itemId, section.id, false, "test"))

    private fun content(activity: DetailActivity): View = activity.getRootContentView().let { (it as android.view.ViewGroup).getChildAt(0) }

    @Test
    fun webItemShowsItsPageWithTheItemsActions() {
        val activity = open(loaded("sid/topic/reading"), "read-web")
        val page = content(activity) as WebDetailView
        assertEquals("https://news.example/trains", shadowOf(page.webView).lastLoadedUrl)
        // Idling lets the toolbar menu be filled before the share action is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(page.findViewById<FLToolbar>(R.id.toolbar).menu.findItem(R.id.item_action_share))
    }

    @Test
    fun linksOfAnArticleLoadInPlaceOrLeaveForTheirApps() {
        val activity = open(loaded("sid/topic/reading"), "read-web")
        val webView = (content(activity) as WebDetailView).webView
        val client = shadowOf(webView).webViewClient
        // A web link returns false and loads in place; market: and the app's own scheme return
        // true and start an activity instead, the first with the same data string, the second
        // SectionActivity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://news.example/more"))
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=example.app"))
        assertEquals("market://details?id=example.app", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, "flipboard://showSection/sid/topic/tech"))
        assertEquals(SectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun anIntentLinksFallbackLoadsOnlyFromTheWeb() {
        val activity = open(loaded("sid/topic/reading"), "read-web")
        val webView = (content(activity) as WebDetailView).webView
        val client = shadowOf(webView).webViewClient
        // For an intent: link with a file: fallback the link is taken over but nothing new loads,
        // so the last URL is still the article's; an https fallback is loaded into the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x#Intent;scheme=none;S.browser_fallback_url=file%3A%2F%2F%2Fdata%2Fnotes;end"))
        assertEquals("https://news.example/trains", shadowOf(webView).lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://x#Intent;scheme=none;S.browser_fallback_url=https%3A%2F%2Fnews.example%2Fmore;end"))
        assertEquals("https://news.example/more", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun rssItemShowsThroughTheServersTemplate() {
        // Waits until the current config names a template URL, since the RSS view renders through
        // it.
        await { ConfigLoader.loadCurrentConfig().feedTemplateHTMLURLString != null }
        val activity = open(loaded("sid/topic/reading"), "read-rss")
        val web = (content(activity) as RssDetailView).web
        await { shadowOf(web).lastLoadDataWithBaseURL != null }
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("https://blog.example/", page.baseUrl)
        assertTrue(page.data, page.data.contains("<h1>Notes from the hills</h1>"))
        assertTrue(page.data, page.data.contains("Hill Walker · Cara Diaz"))
        assertTrue(page.data, page.data.contains("but the boots held</a>"))
        // Collects every asset path the page's styles point at; all four must open, or assets.open
        // throws.
        val fonts = Regex("file:///android_asset/([^)]+)").findAll(page.data).map { it.groupValues[1] }.toList()
        assertEquals(4, fonts.size)
        fonts.forEach { activity.assets.open(it).close() }
    }

    @Test
    fun anImageOfAnRssArticleOpensInFull() {
        val activity = open(loaded("sid/topic/reading"), "read-rss")
        val web = (content(activity) as RssDetailView).web
        // A flipmag: showHTML link carrying an img tag opens that image in full, passed on by the
        // detail_image_url extra.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "flipmag://showHTML?html=%3Cimg%20src%3D%22https%3A%2F%2Fblog.example%2Fhills.jpg%22%3E")
        assertEquals("https://blog.example/hills.jpg", shadowOf(activity).nextStartedActivity.getStringExtra("detail_image_url"))
    }

    @Test
    fun rssItemFoundAfterTheSectionLoadsLeavesForItsPageWithoutATemplate() {
        await { ConfigLoader.loadCurrentConfig().feedTemplateHTMLURLString != null }
        // The fetch of config.json is over (it publishes the config it read) before the template goes.
        synchronized(manager.watchedFile("config.json")) {}
        val config = ConfigLoader.loadCurrentConfig()
        // An empty config has no template URL; the original is put back in finally so later tests
        // see it.
        ConfigLoader.setCurrent(ConfigSetting())
        try {
            val section = manager.user.getOrCreateSection("sid/topic/reading", null, "flipboard", null, null)
            // The section is not loaded here; the section_fetch_new extra makes the screen fetch
            // it, and only then is the item found.
            val activity = open(ArticleIntents.newIntentForArticle(RuntimeEnvironment.getApplication(), "read-rss", section.id, false, "test")
                    .putExtra("section_fetch_new", true))
            // With no template the screen finishes and starts another activity for the article.
            await { activity.isFinishing }
            shadowOf(Looper.getMainLooper()).idle()
            assertNotNull(shadowOf(activity).nextStartedActivity)
        } finally {
            ConfigLoader.setCurrent(config)
        }
    }

    @Test
    fun imageItemShowsInFull() {
        val activity = open(loaded("sid/topic/reading"), "read-image")
        assertTrue(content(activity) is ImageDetailView)
    }

    @Test
    fun imageByItsUrlSavesToTheDevice() {
        val section = loaded("sid/topic/reading")
        // No item id: the image comes only from the detail_image_url extra, served by the test
        // server.
        val activity = open(ArticleIntents.newIntentForArticle(RuntimeEnvironment.getApplication(), null, section.id, true, "test")
                .putExtra("detail_image_url", server.baseUrl() + "/v1/static/cover.png"))
        val toolbar = (content(activity) as ImageDetailView).findViewById<FLToolbar>(R.id.toolbar)
        assertTrue(toolbar.menu.performIdentifierAction(FLToolbar.SAVE_IMAGE_ITEM_ID, 0))
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "cover.png")
        // Saving is asynchronous, so the test waits until the file in the public Pictures
        // directory has bytes.
        await { saved.length() > 0 }
    }

    @Test
    fun anImageFromABlacklistedSiteIsNotSaved() {
        // An item built by hand whose image and source URL are on a host where saving is not
        // allowed.
        val item = FeedItem("image")
        item.image = Image(largeURL = "https://www.500px.com/cover.png")
        item.sourceURL = "https://www.500px.com/photo/1"
        assertFalse(item.isSaveAllowed())
    }

    @Test
    fun videoItemPlaysFromItsPoster() {
        val activity = open(loaded("sid/topic/reading"), "read-video")
        val page = content(activity) as VideoDetailView
        page.findViewById<View>(R.id.detail_video_poster).performClick()
        assertEquals("https://video.example/lock.mp4", shadowOf(activity).nextStartedActivity.getStringExtra("video_url"))
    }

    @Test
    fun flipmagItemFlipsThroughItsPagesToRelatedStories() {
        val activity = open(loaded("sid/topic/reading"), "read-flipmag")
        val flipView = content(activity) as FlipPager
        val magazine = flipView.currentView.child as FlipmagDetailView
        // The pager holds the magazine and, after it, the related stories page.
        await { flipView.numberOfPages == 2 }
        // The magazine's three pages, and the related stories after them.
        assertEquals(4, magazine.pageCount)
        val firstPage = (magazine.getChildAt(0) as ViewPager).getChildAt(0) as WebView
        assertTrue(shadowOf(firstPage).lastLoadDataWithBaseURL.data.contains("City roofs turn green"))
        flipView.setCurrentItem(1, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, activity.pagesFlipped)
        val related = flipView.getPageView(1) as RelatedStoriesView
        // Child 1 of the related view is a story; its tap opens that item, item-1, in a new detail
        // screen.
        related.getChildAt(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        assertEquals("item-1", next.getStringExtra("extra_current_item"))
    }

    @Test
    fun meteredArticlesPastTheAllowanceShowTheRoadblock() {
        val paper = loaded("sid/paper/daily", "dailypaper")
        // Reopening paper-1 still shows the article, and paper-4 is the fourth distinct one, which
        // gets the roadblock; so a repeat read does not use up the allowance.
        for (id in listOf("paper-1", "paper-2", "paper-3", "paper-1")) {
            assertTrue(content(open(paper, id)) is WebDetailView)
        }
        val activity = open(paper, "paper-4")
        val roadblock = content(activity) as RoadBlock
        roadblock.findViewById<View>(R.id.roadblock_subscribe).performClick()
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, login.component!!.className)
        // Subscribing opens the service login with the subscribe flag and closes the article.
        assertTrue(login.getBooleanExtra("subscribe", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun subscribersWithFullAccessReadPastTheAllowance() {
        // The account is stored before the section loads, as a subscriber with full access to the
        // same service.
        manager.user.updateAccount(Account(UserService().apply { service = "dailypaper"; subscriber = true; fullAccess = true }))
        val paper = loaded("sid/paper/daily", "dailypaper")
        for (id in listOf("paper-1", "paper-2", "paper-3", "paper-4")) {
            assertTrue(content(open(paper, id)) is WebDetailView)
        }
    }
}
