package flipboard.util

import android.graphics.Bitmap
import android.os.Looper
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageManagerTest : ServerTest() {
    @Test
    fun imagesLoadThroughPicassoAndAreCached() {
        val url = server.baseUrl() + "/v1/static/cover.png"
        var bitmap: Bitmap? = null
        ImageManager.createBuilder(manager.appContext).load(url).fitCenter().bitmap(64, 48).subscribe { bitmap = it }
        val deadline = System.currentTimeMillis() + 10_000
        while (bitmap == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(64, bitmap!!.width)
        assertTrue(ImageManager.createBuilder(manager.appContext).load(url).isInCache(64, 48))
    }
}
