/*
 * Robolectric tests of ItemOpener, which decides which screen a tapped feed item opens. A tech
 * section is loaded through FeedUpdater across two pages, and chosen items are opened from one
 * host activity. Each result is checked on the intent that the host's shadow reports as the next
 * one started. One test enables the custom-tabs preference and registers a fake browser service,
 * to show the choice between a browser tab and the detail screen.
 */
package flipboard.gui.section

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.support.customtabs.CustomTabsService
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.iterators.Json
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.toValidItem
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import flipboard.service.await

@RunWith(RobolectricTestRunner::class)
class ItemOpenerTest : ServerTest() {
    /**
     * Built lazily, once per test instance; JUnit creates a new instance for each test.
     */
    private val activity by lazy { Robolectric.buildActivity(FlipboardActivity::class.java).setup().get() }

    /** The tech section with both pages of its feed loaded. */
    private fun loadedSection() = Section(TocSection("sid/topic/tech")).also { section ->
        FeedUpdater.refreshSection(section, false)
        // The first page brings 3 items; the wait also needs loading to have finished before
        // loadMore is called.
        await { section.items.size == 3 && !section.isLoading }
        FeedUpdater.loadMore(section)
        // The second page brings the total to 5.
        await { section.items.size == 5 }
    }

    private fun open(section: Section, id: String): Intent {
        // toValidItem()!! and findItemById()!! throw if the item is missing or invalid. "layout"
        // is the nav-from value that the detail intent must carry.
        ItemOpener.openItem(section.findItemById(id)!!.toValidItem()!!, section, 0, activity, false, null, "layout")
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun postOpensTheDetailScreenAndSectionLinkOpensTheSection() {
        val section = loadedSection()
        val detail = open(section, "item-1")
        // The detail screen is compared by its class-name string.
        assertEquals("flipboard.activities.DetailActivity", detail.component!!.className)
        assertEquals("item-1", detail.getStringExtra("extra_current_item"))
        assertEquals("sid/topic/tech", detail.getStringExtra("extra_section_id"))
        assertEquals("layout", detail.getStringExtra("flipboard_nav_from"))
        // item-5 links to another section, so it opens SectionActivity with "section_item" as
        // where it came from.
        val linked = open(section, "item-5")
        assertEquals(SectionActivity::class.java.name, linked.component!!.className)
        assertEquals("sid/topic/science", linked.getStringExtra("extra_section_id"))
        assertEquals("section_item", linked.getStringExtra("extra_nav_from"))
    }

    @Test
    fun customTabsOpenInABrowserThatOffersThemElseTheDetailScreen() {
        // commit() writes synchronously, so the preference is set before the section loads.
        manager.sharedPreferences.edit().putBoolean("pref_key_use_chrome_custom_tabs", true).commit()
        val section = loadedSection()
        // With the preference on but no browser that offers custom tabs, an article still opens in
        // the detail screen.
        assertEquals("flipboard.activities.DetailActivity", open(section, "item-1").component!!.className)
        // Registers a service that answers the custom-tabs connection action, so the package
        // manager reports a browser that offers them.
        val browser = ComponentName("com.example.browser", "com.example.browser.TabsService")
        shadowOf(activity.packageManager).addServiceIfNotPresent(browser)
        shadowOf(activity.packageManager).addIntentFilterForService(browser, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        // Now the article opens as a VIEW intent aimed at that browser's package, and the activity
        // holds an ItemViewedCallback.
        val tab = open(section, "item-2")
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("com.example.browser", tab.`package`)
        assertEquals("https://news.example/batteries", tab.dataString)
        assertTrue(activity.customTabsCallback is ItemViewedCallback)
    }

    @Test
    fun aNativeAdOfAVideoPlaysInTheVideoScreen() {
        // A video item that carries a native flintAd, parsed from JSON through the app's Json
        // reader.
        val ad = Json.fromJson("""{"id":"ad-1","type":"video","title":"Clip","sourceURL":"https://videos.example/clip",
            "h264URL":"https://videos.example/clip.mp4","dateCreated":1,"flintAd":{"ad_id":"7","ad_type":"native"}}""", FeedItem::class.java)
        ItemOpener.openItem(ad.toValidItem()!!, Section(TocSection("sid/topic/video")), 0, activity, false, null, "layout")
        assertEquals(VideoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
