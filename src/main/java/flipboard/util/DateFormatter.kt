package flipboard.util

import java.util.TimeZone

object DateFormatter {
    /**
     * The local time now, in seconds.
     */
    @JvmStatic
    fun takeOne(): Long = System.currentTimeMillis().let { (it + TimeZone.getDefault().getOffset(it)) / 1000 }
}
