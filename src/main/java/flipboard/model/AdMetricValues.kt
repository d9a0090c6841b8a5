/*
 * Holds string values for ad interaction events and video playback milestones and makes them
 * Parcelable. writeToParcel and createFromParcel share one fixed positional field order, so the
 * two must change together. getImpressionForPosition maps a playback milestone to its private
 * field.
 */
package flipboard.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import flipboard.iterators.BaseModel

@SuppressLint("ParcelCreator")
class AdMetricValues(
    val comment: String?,
    val flip: String?,
    val like: String?,
    val share: String?,
    val unfollow: String?,
    val follow: String?,

    val display: String?,
    val viewed: String?,
    val tap_to_expand: String?,

    private val playback_percent_0: String?,
    private val playback_percent_25: String?,
    private val playback_percent_50: String?,
    private val playback_percent_75: String?,
    private val playback_percent_100: String?,
    val playback_duration: String?,
    val loops: String?,
    val collapse: String?,
    val pause: String?,
    val resume: String?,
    val rewind: String?,

    var ad_unsafe_position: String?
) : BaseModel(), Parcelable {

    // Accepts either a quartile index (0-4) or a percentage (25, 50, 75, 100)
    fun getImpressionForPosition(position: Int) = when (position) {
        // 0 is both the first quartile index and zero percent, so it appears once.
        0 -> playback_percent_0
        1 -> playback_percent_25
        2 -> playback_percent_50
        3 -> playback_percent_75
        4 -> playback_percent_100

        // Percent aliases reach the same fields as indices, so 50 and 2 both return
        // playback_percent_50, while a value such as 10 throws.
        25 -> playback_percent_25
        50 -> playback_percent_50
        75 -> playback_percent_75
        100 -> playback_percent_100
        else -> throw RuntimeException("Unsupported playback_percent")
    }

    /**
     * Returns 0 because only strings are written, with no file descriptors.
     */
    override fun describeContents() = 0

    /**
     * Writes all 21 values in constructor-parameter order, including the private playback fields,
     * because createFromParcel reads them back purely by position and any mismatch shifts values
     * into the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(comment)
        writeString(flip)
        writeString(like)
        writeString(share)
        writeString(unfollow)
        writeString(follow)
        writeString(display)
        writeString(viewed)
        writeString(tap_to_expand)
        writeString(playback_percent_0)
        writeString(playback_percent_25)
        writeString(playback_percent_50)
        writeString(playback_percent_75)
        writeString(playback_percent_100)
        writeString(playback_duration)
        writeString(loops)
        writeString(collapse)
        writeString(pause)
        writeString(resume)
        writeString(rewind)
        writeString(ad_unsafe_position)
    }

    class Creator : Parcelable.Creator<AdMetricValues?> {
        /**
         * Each readString takes the next value written by writeToParcel, so argument order alone
         * decides which property each value lands in.
         */
        override fun createFromParcel(source: Parcel) = source.run {
            AdMetricValues(
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString(),
                readString()
            )
        }

        override fun newArray(size: Int): Array<AdMetricValues?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
