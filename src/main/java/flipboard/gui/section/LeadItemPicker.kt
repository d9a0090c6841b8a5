package flipboard.gui.section

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import flipboard.activities.PageHostActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.Metric
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.util.DateFormatter
import okhttp3.HttpUrl

object LeadItemPicker {
    /**
     * The terms text, its "Terms of Use" and "Privacy Policy" linked to the config's pages.
     */
    @JvmStatic
    fun setupTermsText(textView: TextView, navFrom: String) {
        val context = textView.context
        val config = ConfigHolder.getConfig()
        val base = HttpUrl.get(FlipboardManager.instance.flapBaseUrl + "/")
        val text = SpannableStringBuilder(context.getString(R.string.terms_of_use_agreement_text))
        listOf(R.string.terms_of_use to config.termsOfUseURLString, R.string.privacy_policy to config.privacyPolicyURLString).forEach { (name, url) ->
            val start = text.indexOf(context.getString(name))
            if (start >= 0) {
                text.setSpan(object : URLSpan(base.resolve(url).toString()) {
                    override fun onClick(widget: View) = PageHostActivity.openWebPage(widget.context, getURL(), navFrom)
                }, start, start + context.getString(name).length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        textView.text = text
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** A counter as the user reads it, such as "12 Followers"; null when it has no name. */
    @JvmStatic
    fun formatMetric(context: Context, metric: Metric): String? =
            metric.displayName?.let { Format.format(context.getString(R.string.metric_value_format), metric.value, it) }

    /** The avatar's largest picture, else the icon of the service it is from. */
    @JvmStatic
    fun serviceAvatarUrl(image: Image?, service: String?): String? =
            image?.getLargestAvailableUrl() ?: FlipboardManager.instance.getConfigService(service).icon64URL

    /** Who published the item: its author's name, else its source's domain. */
    @JvmStatic
    fun getPublisherName(item: FeedItem): String? = item.authorDisplayName ?: item.sourceDomain

    /**
     * The line that credits an item in color: its publisher and how long ago it was posted, each
     * when asked for; null when neither is known. The section it shows in changes nothing.
     */
    @JvmStatic
    fun createAttribution(context: Context, section: Section?, item: FeedItem, color: Int, withPublisher: Boolean, withTime: Boolean,
                          abbreviatedTime: Boolean): CharSequence? {
        val parts = listOfNotNull(if (withPublisher) getPublisherName(item) else null,
                if (withTime) DateFormatter.formatRelativeDate(context, item.dateCreated * 1000, abbreviatedTime).takeIf { it.isNotEmpty() } else null)
        if (parts.isEmpty()) return null
        return SpannableString(parts.joinToString(" · ")).apply { setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
    }

    /** A shade that runs from clear at the top to color at opacityPercent at the bottom. */
    @JvmStatic
    fun createGradient(color: Int, opacityPercent: Int): GradientDrawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.TRANSPARENT, Color.argb(255 * opacityPercent / 100, Color.red(color), Color.green(color), Color.blue(color))))
}
