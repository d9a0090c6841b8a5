/*
 * Shows one image item full-screen and stacks overlay views on top of it, each an image or a
 * styled text, built from the item's overlay customizations. Call setInsets and setIndex before
 * bind, because bind reads screenHeight, topPadding and pageIndex when it sizes the primary image
 * and filters overlays. bind compares the image's aspect ratio with the usable screen area to pick
 * a scale type and background, then setOverlays adds one child view per overlay whose
 * targetMultipageIndex equals pageIndex. Overlay image views are collected in mediaViews so
 * setCarouselPageActive can switch them on and off together.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.ads.AdLayoutUtils
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.getColorCompat
import flipboard.util.ImageManager
import flipboard.util.getActivity
import kotlin.math.max

/**
 * Full-screen view for an image item, with image and text overlays positioned from the item's overlay customizations.
 */
class FeedItemView(context: Context) : FrameLayout(context), ItemComponent {

    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    /**
     * Stays -1 unless setIndex runs first, so by default only overlays targeting index -1 are
     * shown.
     */
    private var pageIndex = -1
    private var topPadding = 0
    /**
     * Full screen height by default; setInsets can replace it with the height the host actually
     * gives this view.
     */
    private var screenHeight = ActivityUtils.screenHeight()
    /**
     * Extra inset in dp added to every overlay margin on all four sides.
     */
    private val baseInset = 12
    /**
     * Multiplier on overlay font sizes, so a font size of 20 becomes 18 dp.
     */
    private val fontScale = 0.9

    /**
     * Holds only overlay images, not the primary image, so carousel activation reaches only those.
     */
    private var mediaViews = emptyList<FLMediaView>()

    override fun getItem(): FeedItem = feedItem

    init {
        background = ColorDrawable(Color.TRANSPARENT)
    }

    /**
     * Takes effect only for a later bind, since both values are read while sizing the image and
     * placing overlays.
     */
    fun setInsets(topPadding: Int, screenHeight: Int) {
        this.topPadding = topPadding
        this.screenHeight = screenHeight
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section

        // Non-image and multi-page items get no primary image, only overlays.
        if (item.isImage && !item.isMultiPage) {
            // Only the primary image is shown here; overlays are added separately
            val originalHeight = item.image?.original_height
            val originalWidth = item.image?.original_width
            // Usable height includes the top padding, since the image may extend under it.
            val availableHeight = screenHeight + topPadding
            val screenWidth = ActivityUtils.screenWidth()
            val mediaView = FLMediaView(context)

            val imageBuilder = ImageManager.createBuilder(context).load(item.image)
            if (originalWidth != null && originalHeight != null) {
                val imageAspectRatio = originalWidth * 1.0f / originalHeight
                val screenAspectRatio = screenWidth.toFloat() / availableHeight
                // Picks the scale that covers the screen: a wider-than-screen image is scaled by
                // height. For a 1080x1920 screen (ratio 0.5625) and a 2000x1000 image (ratio 2),
                // the scale is 1920/1000 = 1.92, giving a width of 3840 that overflows the sides.
                val imageScale = if (imageAspectRatio > screenAspectRatio) {
                    availableHeight / originalHeight.toFloat()
                } else {
                    screenWidth / originalWidth.toFloat()
                }
                // The cover scale and a 25 dp allowance in pixels go to
                // AdLayoutUtils.isImageFitting; a false result means the image is letterboxed
                // instead of filling the screen.
                val isWithinBleedScale = AdLayoutUtils.isImageFitting(
                        originalWidth,
                        originalHeight,
                        screenWidth,
                        availableHeight,
                        imageScale,
                        ActivityUtils.dpToPixels(25f, getActivity())
                )
                // A letterboxed image is fit-centered, and the view background fills the empty
                // bands around it.
                if (!isWithinBleedScale) {
                    mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER)

                    // only need to .fit() if we're not going to fill the image
                    imageBuilder.fitCenter()

                    // Uses the image's first dominant color blended with the translucent black
                    // resource, or plain black when the image lists no dominant colors.
                    val dominantColor = when {
                        item.image?.dominantColors?.isNotEmpty() == true -> {
                            val dominantColor = item.image?.dominantColors?.get(0)
                            val translucentBlack = context.getColorCompat(R.color.translucent_black_30)
                            ActivityUtils.blendColors(translucentBlack, dominantColor!!)
                        }
                        else -> Color.BLACK
                    }
                    background = ColorDrawable(dominantColor)
                }
                // The load starts only after the scale type and fitCenter choice are set, so it
                // uses them.
                imageBuilder.into(mediaView)
            }
            // Added before any overlay, so FrameLayout draws it beneath them.
            addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }

        // Reset the tracked overlay media views
        mediaViews = emptyList()

        // A null overlay list counts as empty.
        val overlays = item.overlayCustomizations ?: listOf()
        setOverlays(overlays)
    }

    /**
     * An overlay with an image becomes an image view even if it also has text; one with neither is
     * skipped.
     */
    private fun setOverlays(overlays: List<OverlayCustomizations>) {
        for (overlay in overlays) {
            if (overlay.targetMultipageIndex == pageIndex) {
                var newView: View? = null
                val image = overlay.image
                if (image != null) {
                    val mediaView = FLMediaView(context)
                    // noCrop images are shown centered and only scaled down, with no fitCenter
                    // transform on the load.
                    if (image.noCrop()) {
                        mediaView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                        ImageManager.createBuilder(context).load(image).into(mediaView)
                    } else {
                        mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                        ImageManager.createBuilder(context).load(image).fitCenter().into(mediaView)
                    }
                    newView = mediaView
                    mediaViews += mediaView
                } else {
                    val text = overlay.text
                    if (text != null) {
                        val textView = FLStaticTextView(context)
                        textView.text = text
                        val weight = overlay.fontWeight
                        val family = overlay.fontType
                        // The typeface is set only when both weight and family are present. Weight
                        // picks the face, and family only matters in some branches: "bold" with
                        // "serif" gives bold serif, "medium" with "condensed" gives condensed, and
                        // any other weight with "serif" gives regular serif.
                        if (weight != null && family != null) {
                            val flipboardManager = FlipboardManager.instance
                            val typeface = when (weight) {
                                "light" -> flipboardManager.getLightTypeface()
                                "medium" -> when (family) {
                                    "condensed" -> flipboardManager.getCondensedTypeface()
                                    else -> flipboardManager.getMediumTypeface()
                                }
                                "bold" -> when (family) {
                                    "serif" -> flipboardManager.getBoldSerifTypeface()
                                    else -> flipboardManager.getBoldTypeface()
                                }
                                "black" -> flipboardManager.getBlackTypeface()
                                else -> when (family) {
                                    "serif" -> flipboardManager.getSerifTypeface()
                                    else -> flipboardManager.getRegularTypeface()
                                }
                            }
                            textView.setTypeface(typeface)
                        }
                        // No extra spacing is added; lineHeightMultiple is the line-spacing
                        // multiplier.
                        textView.setLineSpacing(0f, overlay.lineHeightMultiple)
                        textView.setTextColor(context.getColorCompat(R.color.text_white))
                        // Truncated to whole dp: a font size of 15 gives 13.5, then 13.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (overlay.fontSize * fontScale).toInt().toFloat())
                        newView = textView
                    }
                }
                if (newView != null) {
                    // On click, ad items report the click through both FLAdManager calls. Other
                    // items first offer the URL to the in-app handler and open it with an
                    // ACTION_VIEW intent only when the handler returns false.
                    overlay.clickOutURL?.let { url ->
                        newView.setOnClickListener {
                            val flintAd = feedItem.flintAd
                            if (flintAd != null) {
                                FLAdManager.trackClick(getActivity(), section, flintAd, url)
                                FLAdManager.trackClick(feedItem.clickValue, feedItem.clickTrackingUrls, flintAd, false)
                            } else if (!FlipboardUrlHandler.handleUrl(context, Uri.parse(url), "advertisement", null)) {
                                context.startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)))
                            }
                        }
                    }

                    // Unknown or missing alignment gives 0, and FrameLayout then places the child
                    // from its top and left margins.
                    val verticalGravity = when (overlay.verticalAlignment) {
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        "center" -> Gravity.CENTER_VERTICAL
                        else -> 0
                    }
                    val horizontalGravity = when (overlay.horizontalAlignment) {
                        "left" -> Gravity.LEFT
                        "right" -> Gravity.RIGHT
                        "center" -> Gravity.CENTER_HORIZONTAL
                        else -> 0
                    }

                    val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                    layoutParams.gravity = verticalGravity or horizontalGravity
                    var leftInset = overlay.leftInset
                    var rightInset = overlay.rightInset
                    // Centered images drop both side insets. Centered text uses the larger inset
                    // on both sides so it stays centered: left 10 and right 30 become 30 each.
                    if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                        if (image != null) {
                            leftInset = 0.0f
                            rightInset = 0.0f
                        } else {
                            val centerInset = max(leftInset, rightInset)
                            leftInset = centerInset
                            rightInset = centerInset
                        }
                    }
                    // Ratio of usable to full screen height that scales the vertical insets only.
                    // For example, screenHeight 1800, topPadding 200 and a 2000-pixel screen give
                    // 0.8.
                    val scaleFactor = (screenHeight - topPadding) / ActivityUtils.screenHeight().toFloat()
                    layoutParams.leftMargin = ActivityUtils.dpToPixels(baseInset + leftInset)
                    layoutParams.rightMargin = ActivityUtils.dpToPixels(baseInset + rightInset)
                    // ActivityUtils.limitedPixels converts the value with the usable height passed
                    // as its limit.
                    var top = ActivityUtils.limitedPixels(baseInset + overlay.topInset * scaleFactor, screenHeight - topPadding)
                    // Top-aligned overlays whose margin is smaller than topPadding are moved down
                    // by it: a top of 40 with padding 100 becomes 140.
                    if (verticalGravity == Gravity.TOP && top < topPadding) {
                        top += topPadding
                    }
                    layoutParams.topMargin = top
                    layoutParams.bottomMargin = ActivityUtils.limitedPixels(baseInset + overlay.bottomInset * scaleFactor, screenHeight - topPadding)

                    // Explicit maximum dimensions fix the size. Without them, an image is sized
                    // from its original dimensions and ActivityUtils.aspectScale, and text keeps
                    // wrap_content.
                    if (overlay.imageMaxWidth > 0.0f && overlay.imageMaxHeight > 0.0f) {
                        // Cover image
                        layoutParams.width = ActivityUtils.dpToPixels(overlay.imageMaxWidth)
                        layoutParams.height = ActivityUtils.limitedPixels(overlay.imageMaxHeight, screenHeight)
                    } else if (image != null) {
                        // Contain image
                        val imageScaleToMaxSize = ActivityUtils.aspectScale(image.original_width, image.original_height)
                        layoutParams.width = ActivityUtils.scaleToPixels(imageScaleToMaxSize * image.original_width)
                        layoutParams.height = ActivityUtils.scaleToLimitedPixels(imageScaleToMaxSize * image.original_height, screenHeight)
                    }

                    addView(newView, layoutParams)
                }
            }
        }
    }

    /**
     * Must run before bind, because setOverlays filters on pageIndex.
     */
    fun setIndex(index: Int) {
        pageIndex = index
    }

    /**
     * Switches only the overlay media views; the primary image is not tracked.
     */
    override fun setCarouselPageActive(selected: Boolean) {
        for (imageView in mediaViews) {
            imageView.setActive(selected)
        }
    }

    override fun getView() = this

    /**
     * This view has no actions, so listeners are ignored.
     */
    override fun setActionClickListener(actionId: Int, onClickListener: OnClickListener) {

    }

    /**
     * Returns false without applying the inset.
     */
    override fun setTopInset(inset: Int) = false

    override fun isSwipeable() = false
}
