/*
 * Turns feed item data into display text: a byline of author name and relative time, dates from
 * timestamps given in seconds, and text with clickable, colored or typeface-styled spans.
 * buildByline hands its string to linkifySectionLinks, which first marks section links and then
 * any web URLs found in the same spannable. prefixWithHashtag builds a separate styled string
 * using the app-wide typeface.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.format.DateUtils
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.View
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format
import flipboard.toolbox.nullIfEmpty
import flipboard.util.TextLinkUtils.ColorUrlSpan
import java.util.concurrent.TimeUnit
import kotlin.math.max

fun FeedItem.buildByline(
        context: Context,
        linkColor: Int,
        typeface: Typeface? = null,
        doNotIncludeTimeStamp: Boolean = false,
        onSectionLinkClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence? {
    // A dateCreated of 0 counts as no date, so no time is shown; dateCreated is in seconds, since
    // formatTimeAgo multiplies it by 1000.
    val timeAgo = if (doNotIncludeTimeStamp || dateCreated == 0L) null else formatTimeAgo(dateCreated, context)
    val displayName = authorSectionLink?.title ?: authorDisplayName
    // With no usable name the result is just the time text, or null when there is none either.
    if (displayName.isNullOrBlank()) {
        return timeAgo
    }
    var byline = Format.format(context.getString(R.string.toc_magazine_byline), displayName)
    if (timeAgo != null) {
        byline = Format.format(context.getString(R.string.publisher_author_attribution_format), byline, timeAgo)
    }
    // Section links that don't convert to a valid link are dropped before linking; a null list
    // only skips the section link step.
    return byline.linkifySectionLinks(sectionLinks?.mapNotNull(FeedSectionLink::toValidSectionLink), linkColor, typeface, onSectionLinkClick = onSectionLinkClick)
}

fun formatTimeAgo(timestamp: Long, context: Context): CharSequence {
    val msFromNow = System.currentTimeMillis() - timestamp * 1000
    // Anything older than seven days gets an absolute date. For example, 36 hours ago gives
    // yesterday, 3 days gives the day format with 3, and 90 minutes gives the hour format with 1,
    // because toHours truncates.
    if (msFromNow > 7 * DateUtils.DAY_IN_MILLIS) {
        return formatDateTime(timestamp, context, false)
    }
    // A timestamp in the future makes the difference negative, which is clamped to 0 and shows
    // just now.
    val diff = max(System.currentTimeMillis() - timestamp * 1000, 0L)
    return when {
        diff < DateUtils.MINUTE_IN_MILLIS -> context.getString(R.string.just_now)
        diff < DateUtils.HOUR_IN_MILLIS -> Format.format(context.getString(R.string.n_m_format), TimeUnit.MILLISECONDS.toMinutes(diff))
        diff < DateUtils.DAY_IN_MILLIS -> Format.format(context.getString(R.string.n_h_format), TimeUnit.MILLISECONDS.toHours(diff))
        diff < 2 * DateUtils.DAY_IN_MILLIS -> context.getString(R.string.yesterday)
        else -> Format.format(context.getString(R.string.n_d_format), TimeUnit.MILLISECONDS.toDays(diff))
    }
}

fun formatDateTime(timestamp: Long, context: Context, showTime: Boolean = false): CharSequence {
    val flags = if (showTime) DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME else DateUtils.FORMAT_SHOW_DATE
    return DateUtils.formatDateTime(context, timestamp * 1000, flags)
}

fun CharSequence.linkifyDefault(
        links: List<ValidSectionLink>?,
        linkColor: Int,
        onSectionLinkClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence = linkifySectionLinks(links, linkColor, onSectionLinkClick = onSectionLinkClick)

fun CharSequence.linkifySectionLinks(
        links: List<ValidSectionLink>?,
        linkColor: Int,
        typeface: Typeface? = null,
        matchedSectionLinksOnly: Boolean = false,
        onSectionLinkClick: ((ValidSectionLink) -> Unit)? = null
): CharSequence {
    val spannable = SpannableString.valueOf(this)

    // link section links, if present
    val linksToUse = if (matchedSectionLinksOnly) links else (links?.filter { it.type == "textLink" || it.type == "author" })
    linksToUse?.forEach { link ->
        val linkText = link.referringText?.nullIfEmpty() ?: link.title?.nullIfEmpty()
        if (linkText != null) {
            val referringTextLoc = link.referringTextLoc
            // A supplied position is taken as the start; otherwise only the first occurrence of
            // the text is linked, and text that isn't found (index -1) is skipped.
            val startIndex = if (referringTextLoc != null && referringTextLoc.isNotEmpty()) {
                referringTextLoc[0]
            } else spannable.indexOf(linkText)
            if (startIndex >= 0) {
                val endIndex = startIndex + linkText.length
                if (onSectionLinkClick != null) {
                    spannable.setSpan(object : ClickableSpan() {
                        override fun onClick(v: View) = onSectionLinkClick(link)
                        // Overriding updateDrawState replaces the default link look, so the text
                        // takes linkColor without the usual underline.
                        override fun updateDrawState(ds: TextPaint) = ds.setColor(linkColor)
                    }, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                typeface?.let {
                    spannable.setSpan(FontStyleSpan(it), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    // link any generic URLs remaining
    val matcher = Patterns.WEB_URL.matcher(spannable)
    // URL spans are added even where a section link span already covers the same text.
    while (matcher.find()) {
        spannable.setSpan(ColorUrlSpan(matcher.group(), linkColor), matcher.start(), matcher.end(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

fun CharSequence.prefixWithHashtag(): CharSequence {
    val builder = SpannableStringBuilder()
    val dimmedStyle = DimmedTextStyle()
    // start and hashStart both equal the empty builder's length, 0, so both spans cover just the
    // single # character.
    val start = builder.length
    val typeface = FlipboardManager.instance.typeface
    val fontSpan = FontStyleSpan(typeface)
    val hashStart = builder.length
    builder.append("#")
    builder.setSpan(fontSpan, hashStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    // only the "#" is dimmed; the hashtag text itself stays unstyled
    builder.setSpan(dimmedStyle, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    builder.append(this)
    return SpannedString(builder)
}
