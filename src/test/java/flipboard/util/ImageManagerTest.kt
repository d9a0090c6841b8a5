/*
 * Downloads an image from the server through an ImageManager request, compares its bytes with the
 * bundled resource, then stops the server to show the image is still found in the cache. A second
 * test only checks that disk cache stats are returned.
 */
package flipboard.util

import flipboard.service.ServerTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageManagerTest : ServerTest() {
    @Test
    fun imagesDownloadThroughTheImageClientAndStayCached() {
        val url = server.baseUrl() + "/v1/static/cover.png"
        val request = ImageManager.createBuilder(manager.appContext).load(url)
        // Before any fetch, the image is not in the cache.
        assertFalse(request.isInCache(64, 48))
        val bytes = request.fetchBytes()!!.toBlocking().first().first
        assertArrayEquals(javaClass.classLoader!!.getResourceAsStream("flapserver/data/cover.png")!!.readBytes(), bytes)
        server.stop()
        // The server is already stopped here, so a true answer comes from the cache.
        assertTrue(request.isInCache(64, 48))
    }

    @Test
    fun diskCacheStatsAreWorkedOut() {
        assertNotNull(ImageManager.getDiskCacheStats())
    }
}
