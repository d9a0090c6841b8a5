package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import flipboard.app.R

/**
 * The small badge over an avatar that says where a row comes from.
 */
class AttributionBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    enum class AttributionType { TWEET }

    fun setAttribution(type: AttributionType) {
        when (type) {
            AttributionType.TWEET -> setImageResource(R.drawable.attribution_badge_tweet)
        }
    }
}
