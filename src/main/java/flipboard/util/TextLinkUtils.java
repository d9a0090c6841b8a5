package flipboard.util;

import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.TransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.TitledNavItem;
import flipboard.app.R;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ActivityUtils;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Static helpers that add link, color and typeface spans to text, and size text to fit a view.
 */
public final class TextLinkUtils {

    public static CharSequence authorLinkText(FeedItem item, Section section, String navFrom) {
        FeedSectionLink authorLink = item.authorSectionLink;
        // The author link is dropped when its remote id contains the current section's remote id,
        // so the name does not link to the section already on screen; then only the plain display
        // name is returned.
        if (authorLink != null && !authorLink.remoteid.contains(section.getMeta().remoteid)) {
            return linkifyText(item.authorDisplayName, Collections.singletonList(authorLink), section, null, navFrom);
        }
        return item.authorDisplayName; // append nothing
    }

    /**
     * Make the specified section links clickable, and also linkify all web urls in the text.
     * @param s        the string in which to search for links
     * @param links    the section links to apply
     */
    public static CharSequence linkifyText(String s, List<FeedSectionLink> links, final Section section, final Ad ad, final String navFrom) {
        // Default link color is gray40; the typeface passed on is null, so the manager's default
        // typeface is used.
        int linkColor = ContextCompat.getColor(FlipboardManager.getInstance().getAppContext(), R.color.gray40);
        return linkifyTextWithColor(s, links, section, ad, navFrom, linkColor, null);
    }

    public static CharSequence linkifyTextThemed(String s, List<FeedSectionLink> links, Section section, Ad ad, String navFrom, boolean isDarkTheme, Typeface typeface) {
        int linkColorRes;
        if (isDarkTheme) {
            linkColorRes = R.color.white;
        } else {
            linkColorRes = R.color.gray40;
        }
        int linkColor = ContextCompat.getColor(FlipboardManager.getInstance().getAppContext(), linkColorRes);
        return linkifyTextWithColor(s, links, section, ad, navFrom, linkColor, typeface);
    }

    public static CharSequence linkifyTextWithColor(String s, List<FeedSectionLink> links, Section section, Ad ad, String navFrom, int linkColor, Typeface typeface) {
        // Null text gives an empty string; web URL detection is always on from this entry point.
        if (s == null) {
            return "";
        } else {
            SpannableString ss = new SpannableString(s);
            return linkifySpannable(ss, links, section, ad, navFrom, linkColor, true, typeface);
        }
    }

    /**
     * Spans are added to ss in place and the same object is returned; a null ss gives an empty
     * string. embedGeneratedLinks turns web URL detection on or off.
     */
    public static CharSequence linkifySpannable(SpannableString ss, List<FeedSectionLink> links, final Section section, final Ad ad, final String navFrom, final int linkColor, boolean embedGeneratedLinks, Typeface spanTypeface) {
        if (ss == null) {
            return "";
        }
        final Typeface typeface = (spanTypeface != null) ? spanTypeface : FlipboardManager.getInstance().getTypeface();
        // One snapshot serves all searches; adding spans never changes the characters, so every
        // offset stays valid.
        String text = ss.toString();
        if (embedGeneratedLinks) {
            Matcher m = Patterns.WEB_URL.matcher(text);
            while (m.find()) {
                String url = m.group();
                ColorUrlSpan span = new ColorUrlSpan(url, linkColor);
                // Each URL match gets a color span and a typeface span over the same range.
                ss.setSpan(span, m.start(), m.end(), 0);
                ss.setSpan(new FontStyleSpan(typeface), m.start(), m.end(), 0);
            }
        }

        if (links != null) {
            for (final FeedSectionLink link : links) {
                // referringText wins over title. Only its first occurrence is linked, and a link
                // whose text is absent gets no span.
                if (link.referringText != null || link.title != null) {
                    int index = -1;
                    int length = 0;
                    if (link.referringText != null) {
                        index = text.indexOf(link.referringText);
                        length = link.referringText.length();
                    } else if (link.title != null) {
                        index = text.indexOf(link.title);
                        length = link.title.length();
                    }

                    if (index >= 0) {
                        // A per-link color of 0 means the link uses the default linkColor.
                        ColorClickableSpan span = new ColorClickableSpan(link.linkColor != 0 ? link.linkColor : linkColor) {
                            @Override
                            public final void onClick(View widget) {
                                    final FlipboardActivity activity = (FlipboardActivity) ActivityUtils.findActivity(widget.getContext());
                                    // A logged-in user who still needs account setup goes through
                                    // the login flow first instead of opening the section.
                                    if (FlipboardManager.getInstance().getUser().isLoggedIn() && AccountHelper.INSTANCE.needsAccountSetup()) {
                                        AccountLoginActivity.startForBriefingResult(activity, navFrom, new TitledNavItem(link.title), new Function1<Boolean, Unit>() {
                                            @Override
                                            public final Unit invoke(Boolean result) {
                                                if (result) {
                                                    // Replays this same click after setup succeeds, so
                                                    // the section then opens; a failed or cancelled
                                                    // setup does nothing.
                                                    onClick(widget);
                                                }
                                                return Unit.INSTANCE;
                                            }
                                        });

                                    } else {
                                        SectionLauncher.forSectionLinkWithAd(link, ad, section).launchReplacing(activity, navFrom);
                                    }
                            }

                            @Override
                            public final void updateDrawState(TextPaint ds) {
                                // Only the color is set; the base ClickableSpan styling is not
                                // applied, so no underline is drawn.
                                ds.setColor(color);
                            }
                        };
                        // The end offset is exclusive: text "abc def" with link text "def" gives
                        // the range [4, 7).
                        ss.setSpan(span, index, index + length, 0);
                        ss.setSpan(new FontStyleSpan(typeface), index, index + length, 0);
                    }
                }
            }
        }

        return ss;
    }

    public static void ellipsizeToLines(TextView textView) {
        CharSequence text = textView.getText();
        // Only SpannedString is handled; any other text is left untouched.
        if (!(text instanceof SpannedString)) {
            // Not worth supporting other text types at the moment.
            return;
        }

        int lines = textView.getLineCount();
        if (lines > 1) {
            Layout layout = textView.getLayout();
            // With a first-line visible end of 40, the first 37 characters are kept and "…" is
            // appended. Joining with a String gives a plain String, so the spans are not kept.
            int typographyApproximation = 3; // we're just approximating anyways so don't bother doing math that ignores if there are ellipsis already etc.
            int lastVisibleChar = layout.getLineVisibleEnd(0) - typographyApproximation;
            textView.setText(text.subSequence(0, lastVisibleChar) + "\u2026");
        }
    }

    /**
     * Returns true if a font size (in pixels) can be accommodated for a given width, height,
     * padding, number of characters, and number of lines.
     * @param width view width
     * @param height view height
     * @param len text length
     * @param maxLines max number of lines
     * @param fontSize font size in pixels to test
     * @param padding font padding in pixels to test
     * @return true if the arguments fit within number of lines using that font size and padding
     */
    public static boolean
    fitsWithinLines(int width, int height, int len, int maxLines, int fontSize, float padding) {
        /**
         * Approximate the number of characters that can fit across the width. Assume here
         * that the maximum number of characters that could be accommodated would fill
         * the line.
         */
        double maxCharCount = width * 1.8 / fontSize;
        /**
         * Check number of lines to see if text can fit within the calculated number of lines.
         */
        int maxLinesCount = (int) Math.ceil((float) len / (int) maxCharCount);
        // With width 360 and fontSize 18, about 36 characters fit per line; len 100 needs ceil(100
        // / 36) = 3 lines. With padding 4, those lines need 3 * 22 = 66 px, so the text fits only
        // if height is at least 66. If fewer than one character fits, the division gives Infinity
        // and the result is false.
        if (maxLinesCount > maxLines) {
            return false;
        }

        /**
         * Now compute the space taken by the number of lines, plus any padding. If the number
         * of lines fits but the block is taller than the container height, it does not fit.
         */
        float h = maxLinesCount * (fontSize + padding);
        if (h > height) {
            return false;
        }
        return true;
    }

    /**
     * The transformation method, such as all caps, is applied first so the width matches what is
     * drawn. Null text measures 0.
     */
    public static float measureTextWidth(TextView textView, CharSequence text) {
        if (text == null) {
            return 0;
        }
        TransformationMethod tm = textView.getTransformationMethod();
        if (tm != null) {
            text = tm.getTransformation(text, textView);
        }
        return textView.getPaint().measureText(text.toString());
    }
    /**
     * Fits a text label within a width of maxWidth by shrinking the text size until a threshold in steps of dstep.
     * @param textView text view to adjust
     * @param text text to check
     * @param maxWidth maximum width in pixels
     * @param minTextSize minimum text size
     * @param dStep step to decrease text size
     */
    public static void shrinkTextToWidth(TextView textView, String text, int maxWidth, int minTextSize, float dStep) {
        // The size is set in pixels and never goes below minTextSize. The loop stops once that
        // floor is reached, even if the text is still wider than maxWidth. Example: size 20, dStep
        // 2, min 14 tries 18, 16 and 14, then stops.
        float width = textView.getPaint().measureText(text);
        while (width > maxWidth) {
            // Shrink text by the dstep
            float shrink = Math.max(minTextSize, textView.getTextSize() - dStep);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, shrink);
            if (shrink > minTextSize) {
                width = textView.getPaint().measureText(text);
            } else {
                break;
            }
        }
    }

    /**
     * Sets a LinkMovementMethod on the view when its links are clickable and it has none yet.
     */
    public static void enableLinkMovement(TextView textView) {
        MovementMethod oldMove = textView.getMovementMethod();
        // A view that already has a LinkMovementMethod, or whose links are not clickable, is left
        // as it is.
        if (oldMove == null || !(oldMove instanceof LinkMovementMethod)) {
            if (textView.getLinksClickable()) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    public static SpannableStringBuilder appendClickableText(SpannableStringBuilder builder, final String text, ClickableSpan cs) {
        // The span covers exactly the appended text: "ab" plus "cd" gives [2, 4).
        // INCLUSIVE_EXCLUSIVE means text inserted at the span start is included, but text inserted
        // at its end is not.
        int index = builder.length();
        builder.append(text);
        builder.setSpan(cs, index, index + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder appendTypefaceText(SpannableStringBuilder builder, final String text, Typeface typeface) {
        int index = builder.length();
        builder.append(text);
        builder.setSpan(new FontStyleSpan(typeface), index, index + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder appendColoredText(SpannableStringBuilder builder, final String text, int color) {
        int index = builder.length();
        builder.append(text);
        builder.setSpan(new ForegroundColorSpan(color), index, index + text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    public static SpannableStringBuilder applyTypefaceStyle(SpannableStringBuilder builder, final String text, Typeface typeface) {
        // styles the first occurrence of text in the builder
        int index = builder.toString().indexOf(text);
        if (index != -1) {
            // Only the first occurrence is styled, and only the typeface's style flags (bold or
            // italic) are applied, not the typeface itself.
            builder.setSpan(new StyleSpan(typeface.getStyle()), index, index + text.length(), 0);
        }
        return builder;
    }

    /**
     * ClickableSpan whose color can be changed after creation.
     */
    public abstract static class ColorClickableSpan extends ClickableSpan implements ColorTarget {
        /**
         * Package-private so anonymous subclasses can read it in updateDrawState; a new color
         * shows on the next redraw.
         */
        int color;

        public ColorClickableSpan(int color) {
            this.color = color;
        }

        @Override
        public final void setColor(int color) {
            this.color = color;
        }

        public final int getColor() {
            return color;
        }
    }

    public static final class ColorUrlSpan extends URLSpan implements ColorTarget {
        private int color;

        public ColorUrlSpan(String url, int color) {
            super(url);
            this.color = color;
        }

        @Override
        public final String getURL() {
            String url = super.getURL();
            return TextUtils.isEmpty(Uri.parse(url).getScheme()) ? "https://" + url : url;
        }

        @Override
        public final void updateDrawState(TextPaint ds) {
            ds.setColor(color);
        }

        @Override
        public final void setColor(int color) {
            this.color = color;
        }
    }

    /**
     * Implemented by both color spans, so callers can recolor either kind the same way.
     */
    public interface ColorTarget {
        void setColor(int color);
    }

}
