package flipboard.util

import android.content.Context
import android.text.format.DateUtils
import java.util.TimeZone

object DateFormatter {
    /**
     * The local time now, in seconds.
     */
    @JvmStatic
    fun localTimeSeconds(): Long = System.currentTimeMillis().let { (it + TimeZone.getDefault().getOffset(it)) / 1000 }

    /**
     * How long ago timeMs was, such as "5 minutes ago" ("5 min. ago" abbreviated); empty when the
     * time is unknown (0).
     */
    @JvmStatic
    fun formatRelativeDate(context: Context, timeMs: Long, abbreviated: Boolean): CharSequence =
            if (timeMs <= 0) "" else DateUtils.getRelativeTimeSpanString(timeMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                    if (abbreviated) DateUtils.FORMAT_ABBREV_RELATIVE else 0)
}
