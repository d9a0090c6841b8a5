package flipboard.ads

import android.app.Activity
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.VideoView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.app.R
import flipboard.gui.board.AdMetricsTracker
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.item.ConstructedNativeAdView
import flipboard.gui.section.item.PackageLinkItemView
import flipboard.iterators.Json
import flipboard.mraid.MraidView
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.Vast
import flipboard.service.AdNetworkManager
import flipboard.service.FLAdManager
import flipboard.service.FeedUpdater
import flipboard.service.Section
import flapserver.FlapServer
import flipboard.service.FlipboardManager
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One server for the class: the app builds its ad server client once, with the address it had
 * then.
 */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    companion object {
        lateinit var server: FlapServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = FlapServer.start(0)
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()
    }

    @Before
    fun pointAtServer() {
        val manager = FlipboardManager.instance
        manager.sharedPreferences.edit().putString("server_baseurl", server.baseUrl()).commit()
        FlipboardManager.reload(manager)
        server.adEvents.clear()
    }

    private val sizes = object : FLAdManager.AdSizeProvider {
        override fun getPageSize() = android.graphics.Point(1080, 1920)
    }

    private fun loadedSection(): Section {
        val section = Section(TocSection("sid/topic/tech"))
        val events = LinkedBlockingQueue<Section.ItemEvent>()
        section.itemEventBus.events().subscribe { events.add(it) }
        fun awaitFinish() {
            while (events.poll(30, TimeUnit.SECONDS).let { it !is Section.ItemEvent.LoadFinished && it !is Section.ItemEvent.LoadFailed && it != null }) Unit
        }
        FeedUpdater.refreshSection(section, false)
        awaitFinish()
        FeedUpdater.loadMore(section)
        awaitFinish()
        return section
    }

    private fun <T> await(what: () -> T?): T {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            what()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** The Facebook ad gets no fill, so the native ad is placed, past the item its advertiser shuns. */
    @Test
    fun nativeAdPlacedBetweenSafeItems() {
        val section = loadedSection()
        val placed = ArrayList<FLAdManager.AdHolder>()
        FLAdManager(section, sizes).requestAds(0).subscribe { placed.add(it) }
        await { placed.firstOrNull() }
        // item-2 ("Batteries last longer") is unsafe for it: positions 1 and 2 touch it.
        assertEquals(listOf("item-1", "item-2", "item-3", "ad-item-native-1", "item-4", "item-5"), section.items.map { it.id })
        val adItem = section.items[3]
        assertEquals("native-ad", adItem.type)
        assertEquals("Cordless drills, half price", adItem.refersTo.title)
    }

    /** The VAST ad is placed after its minimum, and its quartiles reach the ad server in order. */
    @Test
    fun videoAdReportsQuartilesInOrder() {
        val section = loadedSection()
        val placed = ArrayList<FLAdManager.AdHolder>()
        FLAdManager(section, sizes).requestAds(1).subscribe { placed.add(it) }
        val holder = await { placed.firstOrNull() }
        val item = section.items[4]
        assertTrue(item.isVideoAd)
        assertEquals(20L, parseDurationSeconds(item.vast))
        assertEquals("video-large.mp4", selectLargestMp4(item.vast.ad!!.creatives!![0].linear!!.mediaFiles)!!.url!!.substringAfterLast('/'))
        val flags = BooleanArray(5)
        val expected = ArrayList<String>()
        for ((percent, quartile) in listOf(0 to "p0", 25 to "p25", 50 to "p50", 75 to "p75", 100 to "p100")) {
            AdMetricsTracker.fireQuartileEvents(item, percent, holder.ad.metric_values, null, 20f, null,
                    getTrackingEvents(item.vast), flags, false)
            expected += "metric:video-1-$quartile"
            await { server.adEvents.filter { it.startsWith("metric:") }.takeIf { it.size == expected.size } }
        }
        assertEquals(expected, server.adEvents.filter { it.startsWith("metric:") })
        await { server.adEvents.takeIf { it.containsAll(listOf("impression:video-1-imp", "track:start", "track:firstQuartile", "track:midpoint", "track:thirdQuartile", "track:complete")) } }
        // A quartile is reported once.
        AdMetricsTracker.fireQuartileEvents(item, 50, holder.ad.metric_values, null, 20f, null, getTrackingEvents(item.vast), flags, false)
        ShadowLooper.idleMainLooper()
        Thread.sleep(200)
        assertEquals(expected, server.adEvents.filter { it.startsWith("metric:") })
    }

    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it), type) }.firstOrNull() }

    /** The section screen shows the native ad as a card; a tap on it reports the ad's click. */
    @Test
    fun nativeAdCardShowsTheAdAndReportsItsClick() {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forRemoteId("sid/topic/tech").launch(from, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val card = await {
            activity.findViewById<ViewPager>(R.id.section_view_pager)?.let { pager ->
                find(pager, ConstructedNativeAdView::class.java).also { if (it == null && pager.currentItem < pager.adapter!!.count - 1) pager.currentItem++ }
            }
        }
        assertEquals("Cordless drills, half price", card.titleView.text.toString())
        assertEquals("Shop now", card.callToActionView.text.toString())
        card.performClick()
        await { server.adEvents.takeIf { "click:native-1-click" in it } }
    }

    /** A tap on the feed's video ad card plays the VAST's largest video; played to the end, it reports each quartile once, in order. */
    @Test
    fun videoAdCardPlaysTheAdAndReportsItsQuartiles() {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forRemoteId("sid/topic/tech").launch(from, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        fun card(view: View): View? = (view as? PackageLinkItemView)?.takeIf { it.getItem().isVideoAd }
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { card(group.getChildAt(it)) }.firstOrNull() }
        await {
            activity.findViewById<ViewPager>(R.id.section_view_pager)?.let { pager ->
                card(pager).also { if (it == null && pager.currentItem < pager.adapter!!.count - 1) pager.currentItem++ }
            }
        }.performClick()
        val player = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val video = find(player.window.decorView, VideoView::class.java)!!
        assertEquals("video-large.mp4", shadowOf(video).videoURIString.substringAfterLast('/'))
        shadowOf(video).setDuration(20_000)
        val expected = ArrayList<String>()
        for ((position, quartile) in listOf(0 to "p0", 5_000 to "p25", 10_000 to "p50", 15_000 to "p75", 20_000 to "p100")) {
            if (position < 20_000) video.seekTo(position) else shadowOf(video).onCompletionListener.onCompletion(null)
            expected += "metric:video-1-$quartile"
            await { server.adEvents.filter { it.startsWith("metric:") }.takeIf { it == expected } }
        }
        await { server.adEvents.takeIf { it.containsAll(listOf("impression:video-1-imp", "track:start", "track:firstQuartile", "track:midpoint", "track:thirdQuartile", "track:complete")) } }
    }

    /** Paging to the native ad card's page reports the ad's impression. */
    @Test
    fun nativeAdImpressionReportedWhenItsPageIsSelected() {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forRemoteId("sid/topic/tech").launch(from, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val section = FlipboardManager.instance.user.findSectionByRemoteId("sid/topic/tech")!!
        // the user pages on once the ad has come
        val pager = await { activity.findViewById<ViewPager>(R.id.section_view_pager)?.takeIf { section.items.any { it.isNativeAd } } }
        await { server.adEvents.takeIf { "impression:native-1-imp" in it }.also { if (it == null && pager.currentItem < pager.adapter!!.count - 1) pager.currentItem++ } }
    }

    /** An MRAID ad's script expands it over the screen; its close button puts it back in place. */
    @Test
    fun mraidAdExpandsAndCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val mraid = MraidView(activity)
        val events = ArrayList<String>()
        mraid.mraidViewExpanded = { events += "expanded" }
        mraid.mraidViewClosed = { events += "closed" }
        activity.setContentView(mraid, FrameLayout.LayoutParams(300, 250))
        mraid.webView.loadDataWithBaseURL(null, "<script src=\"mraid.js\"></script>", "text/html", "utf-8", null)
        // What the ad's script calls through the bridge the view hands the page.
        val bridge = shadowOf(mraid.webView).getJavascriptInterface("FlipboardMRAIDBridge") as MraidView.MraidBridge
        bridge.onPageLoaded()
        ShadowLooper.idleMainLooper()
        // Robolectric's web view takes no frame (its missing engine would set it): it gets the one it has on a device.
        ReflectionHelpers.setField(mraid.webView, "mRight", 300)
        ReflectionHelpers.setField(mraid.webView, "mBottom", 250)
        bridge.expand()
        await { events.takeIf { it == listOf("expanded") } }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(mraid.webView.parent !== mraid && find(content.getChildAt(content.childCount - 1), mraid.webView.javaClass) === mraid.webView)
        find(mraid.webView.parent as View, android.widget.ImageView::class.java)!!.performClick()
        await { events.takeIf { it == listOf("expanded", "closed") } }
        assertTrue(mraid.webView.parent === mraid)
        assertEquals(1, content.childCount)
        // A close while not expanded leaves the ad where it is.
        bridge.close()
        ShadowLooper.idleMainLooper()
        assertTrue(mraid.webView.parent === mraid)
        assertEquals(listOf("expanded", "closed"), events)
    }

    /** An ad query from the briefing goes through the briefing's client, with its user and version. */
    @Test
    fun briefingAdQueryGoesThroughTheBriefingClient() {
        AdNetworkManager.queryAd("sid/topic/tech", null, null, 0, null, null, null, null, null, null, true).toBlocking().first()
        val url = FlipboardManager.instance.networkTracker.networkRequestUrls.last { "adQuery" in it }
        assertTrue(url, "user_id_type=flipboard_briefing_access_token" in url)
    }

    /** A VAST duration with milliseconds, a standard form, reads as its seconds. */
    @Test
    fun vastDurationWithMillisecondsReadsAsItsSeconds() {
        assertEquals(20L, parseDurationSeconds(Vast(Vast.VastAd(creatives = listOf(Vast.Creative(Vast.Linear(duration = "00:00:20.500")))))))
    }

    /** A native ad card measured too short for its excerpt shows the excerpt again once it has room. */
    @Test
    fun nativeAdCardShowsItsExcerptAgainWhenItHasRoom() {
        val card = ConstructedNativeAdView(Robolectric.buildActivity(Activity::class.java).setup().get())
        card.setItem(Json.fromJson("""{"id":"ad-1","type":"post","refersTo":{"id":"c-1","type":"post","title":"Cordless drills, half price","excerptText":"Tools that work as long as you do."}}""", FeedItem::class.java))
        card.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY))
        assertEquals(View.GONE, card.excerptView.visibility)
        card.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        assertEquals(View.VISIBLE, card.excerptView.visibility)
    }

    /** A native ad card bound to an ad without its content item ends a viewability session. */
    @Test
    fun nativeAdCardWithoutContentEndsItsViewabilitySession() {
        val card = ConstructedNativeAdView(Robolectric.buildActivity(Activity::class.java).setup().get())
        card.setItem(Json.fromJson("""{"id":"ad-1","type":"post"}""", FeedItem::class.java))
        card.select(true)
        card.select(false)
    }

    /** An MRAID ad's page pauses while its window is hidden. */
    @Test
    fun mraidAdPausesWhileItsWindowIsHidden() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val mraid = MraidView(activity)
        activity.setContentView(mraid)
        mraid.webView.dispatchWindowVisibilityChanged(View.GONE)
        assertTrue(shadowOf(mraid.webView).wasOnPauseCalled())
    }
}
