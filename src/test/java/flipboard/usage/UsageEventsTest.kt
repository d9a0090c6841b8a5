package flipboard.usage

import com.sun.net.httpserver.HttpServer
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.InflaterInputStream

@RunWith(RobolectricTestRunner::class)
class UsageEventsTest {
    private val section = Section(TocSection("sid/tech").apply { feedType = "topic" }).apply {
        sectionMeta().partnerId = "p9"
        referringAdId = 0
        referringAdType = "native"
        referringSectionId = "sid/home"
    }
    private val item = FeedItem().apply {
        id = "i1"; type = "image"; sourceURL = "https://a.example/i"; userid = "u1"; service = "flipboard"
        referredByItems = listOf(FeedItem().apply { userid = "u2"; service = "twitter" })
    }

    @Test
    fun eventsCarryTheirCommonData() {
        val itemEvent = UsageEvents.createItemUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap, section, item, "t")
        val data = itemEvent.event_data
        assertEquals("sid/tech", data["section_id"])
        assertEquals("p9", data["partner_id"])
        assertEquals("image", data["display_style"])
        assertEquals(listOf(mapOf("id" to "u2", "service_id" to "twitter", "original_id" to "u1", "original_service_id" to "flipboard")), data["source"])
        assertNull(data["ad_id"])
        val sectionEvent = UsageEvents.createSectionUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
        assertEquals("native", sectionEvent.event_data["ad_type"])
        assertEquals("sid/home", sectionEvent.event_data["referring_section_id"])
        assertEquals("with_caption", UsageEvents.videoCaptionStyle(FeedItem().apply { captionText = "c" }))
    }

    @Test
    fun submittedEventsAreUploadedDeflated() {
        val bodies = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/usage") { exchange ->
            bodies.add(InflaterInputStream(exchange.requestBody).readBytes().toString(Charsets.UTF_8))
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            val manager = FlipboardManager.instance
            manager.sharedPreferences.edit().putString("server_baseurl", "http://127.0.0.1:${server.address.port}").commit()
            manager.networkMonitor.updateState(true, false, true)
            UsageEvents.logHintTap(UsageEvent.EventDataType.add_to_home, UsageEvent.MethodEventData.new_user)
            val body = URLDecoder.decode(bodies.poll(10, TimeUnit.SECONDS)!!.removePrefix("data="), "UTF-8")
            assertTrue(body, body.contains("\"event_action\":\"hint_tap\"") && body.contains("\"success\":1"))
            assertTrue(body, body.contains("\"type\":\"add_to_home\"") && body.contains("\"udid\":\"${manager.udid}\""))
        } finally {
            server.stop(0)
        }
    }
}
