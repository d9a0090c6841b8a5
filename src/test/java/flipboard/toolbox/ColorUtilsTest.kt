/*
 * Checks that a color resource becomes a ColorMatrixColorFilter that paints that color and is
 * reused for the same color, and that bad hex input parses to black.
 */
package flipboard.toolbox

import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ColorUtilsTest {
    @Test
    fun colorFilterPaintsTheResourceColor() {
        val context = RuntimeEnvironment.getApplication()
        val filter = ColorUtils.getColorFilter(context, R.color.brand_red) as ColorMatrixColorFilter
        val matrix = android.graphics.ColorMatrix().also { filter.getColorMatrix(it) }.array
        val red = context.getColorCompat(R.color.brand_red)
        // In the 4x5 matrix array, index 4 is the red row's offset and index 14 is the blue row's
        // offset; here both equal the color's channel values.
        assertEquals(Color.red(red).toFloat(), matrix[4])
        assertEquals(Color.blue(red).toFloat(), matrix[14])
        // colorToFilter returns the very instance made from the resource, so filters are shared
        // per color.
        assertSame(filter, ColorUtils.colorToFilter(red))
    }

    @Test
    fun badHexFallsBackToBlack() {
        assertEquals(Color.BLACK, ColorUtils.parseHexColor("zz"))
        // Six hex digits carry no alpha, so the result is opaque: 0xFF102030.
        assertEquals(0xFF102030.toInt(), ColorUtils.parseHexColor("102030"))
    }
}
