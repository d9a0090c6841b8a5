/*
 * Tests how parsed feed items and section links are converted into valid items, which inputs are
 * dropped, and the sizes of page template areas. Items are parsed with Json.fromJson and then
 * converted with toValidItem, which returns null for the items the test expects to be dropped.
 */
package flipboard.model

import android.graphics.Color
import flipboard.iterators.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ValidItemConverterTest {
    private fun item(json: String) = Json.fromJson(json, FeedItem::class.java)

    @Test
    fun postWithImageBecomesPostItem() {
        val post = item("""{"id":"p1","type":"post","service":"flipboard","dateCreated":5,"title":"Title",
            "excerptText":"<b>Bold</b> text","sourceURL":"https://a.example/1","authorDisplayName":"Ann",
            "inlineImage":{"largeURL":"https://a.example/l.jpg","original_width":1200,"original_height":1600,
            "original_hints":"domcolor-ff0000-00ff00,focus-300-400"},
            "customizer":{"customizations":{"itemRenderHints":{"size":"Large"}}}}""").toValidItem() as PostItem
        assertEquals("p1", post.id)
        assertEquals("https://a.example/1", post.sourceUrl)
        assertEquals("Ann", post.authorDisplayName)
        // The HTML tags in the excerpt are stripped, leaving plain text.
        assertEquals("Bold text", post.excerpt)
        assertEquals(ValidItem.Size.Large, post.displaySize)
        val image = post.images!!.single()
        assertEquals(listOf(Color.RED, Color.GREEN), image.dominantColors.toList())
        // The focus is the hinted point over the original size: 300 of 1200 and 400 of 1600 both
        // give 0.25.
        assertEquals(Focus(0.25f, 0.25f), image.focus)
        assertEquals("https://a.example/l.jpg", image.getLargestAvailableUrl())
    }

    @Test
    fun itemsThatCannotShowAreDropped() {
        // These are dropped: a post without an id, a status whose text is only spaces, and a video
        // without a YouTube source domain.
        assertNull(item("""{"type":"post","title":"t","sourceURL":"u"}""").toValidItem())
        assertNull(item("""{"id":"s","type":"status","text":"  "}""").toValidItem())
        assertNull(item("""{"id":"v","type":"video","title":"t","sourceURL":"u"}""").toValidItem())
    }

    @Test
    fun adsGroupsAndUnknownTypes() {
        val ad = item("""{"id":"a","type":"image","sourceURL":"u","flintAd":{"ad_id":"7","ad_type":"native"}}""").toValidItem()
        // A flintAd wraps the converted item in NativeAdItem, which keeps the image as its inner
        // item.
        assertTrue(ad is NativeAdItem<*, *> && ad.item is ImageItem)
        val group = item("""{"id":"g","type":"group","title":"G","items":[{"id":"c","type":"album","sourceURL":"u"},{"type":"album"}]}""")
                .toValidItem() as FranchiseItem
        assertEquals("G", group.title)
        // The group keeps only the child that converts, and the child lacking an id and source URL
        // is dropped.
        assertTrue(group.items.single() is AlbumItem)
        assertTrue(item("""{"id":"x","type":"newkind","sourceURL":"u"}""").toValidItem() is UnknownItem)
        val youtube = item("""{"id":"y","type":"video","title":"t","sourceDomain":"youtube.com","sourceURL":"https://youtube.com/v"}""")
        assertEquals("https://youtube.com/v", (youtube.toValidItem() as VideoYoutubeItem).sourceUrl)
    }

    @Test
    fun sectionLinksAndTemplates() {
        val link = Json.fromJson("""{"remoteid":"sid/1","title":"T","private":true}""", FeedSectionLink::class.java).toValidSectionLink()!!
        // A link with no type becomes TYPE_UNKNOWN, and the private flag maps to isPrivate. An
        // empty link converts to null.
        assertEquals(ValidSectionLink.TYPE_UNKNOWN, link.type)
        assertTrue(link.isPrivate)
        assertNull(FeedSectionLink().toValidSectionLink())
        val area = SectionPageTemplate.Area(0f, 0.5f, 1f, 0.5f)
        val template = SectionPageTemplate("t", "d", listOf("post"), areas = listOf(area), allowedAsFirstPage = true)
        // For this area, getHeight gives 0.5 when passed true and 1 when passed false.
        assertEquals(0.5f, area.getHeight(true))
        assertEquals(1f, area.getHeight(false))
        assertTrue(template.isAllowedAsFirstPage(false))
        // One area gives this template one item.
        assertEquals(1, template.numberOfItems)
    }
}
