/*
 * Checks that UsageEvents fills item and section events with common data from the section and the
 * item, and that a logged event reaches the server as a deflated, URL-encoded form body. The
 * fixture section carries a partner id, a referring ad and a referring section. The fixture item
 * carries one referredBy item, from which the source list is built.
 */
package flipboard.usage

import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.ServerTest
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLDecoder
import java.util.zip.InflaterInputStream

@RunWith(RobolectricTestRunner::class)
class UsageEventsTest : ServerTest() {
    private val section = Section(TocSection("sid/tech").apply { feedType = "topic" }).apply {
        sectionMeta().partnerId = "p9"
        // With an ad id of 0 the item event carries no ad_id.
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
        // Each source entry takes the referring item's user and service as id and service_id, and
        // the item's own as the original_ fields.
        assertEquals(listOf(mapOf("id" to "u2", "service_id" to "twitter", "original_id" to "u1", "original_service_id" to "flipboard")), data["source"])
        assertNull(data["ad_id"])
        val sectionEvent = UsageEvents.createSectionUsageEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
        assertEquals("native", sectionEvent.event_data["ad_type"])
        assertEquals("sid/home", sectionEvent.event_data["referring_section_id"])
        assertEquals("with_caption", UsageEvents.videoCaptionStyle(FeedItem().apply { captionText = "c" }))
    }

    @Test
    fun submittedEventsAreUploadedDeflated() {
        // The network state is set so the upload can run.
        manager.networkMonitor.updateState(true, false, true)
        UsageEvents.logHintTap(UsageEvent.EventDataType.add_to_home, UsageEvent.MethodEventData.new_user)
        val deadline = System.currentTimeMillis() + 30_000
        var body: String? = null
        while (body == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            // The batch list is locked on the server and copied before decoding.
            body = synchronized(server) { server.usageBatches.toList() }
                    .map { URLDecoder.decode(InflaterInputStream(it.inputStream()).readBytes().toString(Charsets.UTF_8).removePrefix("data="), "UTF-8") }
                    .find { it.contains("\"event_action\":\"hint_tap\"") }
        }
        // The body is passed as the message so a failure shows what was uploaded.
        assertTrue(body, body!!.contains("\"success\":1") && body.contains("\"type\":\"add_to_home\""))
        assertTrue(body, body.contains("\"udid\":\"${manager.udid}\""))
    }
}
