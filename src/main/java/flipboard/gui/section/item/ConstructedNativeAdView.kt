/*
 * Binds an ad FeedItem to a fixed set of inflated child views and sizes them so the media gets as
 * much height as the width and aspect ratio allow, while the excerpt gets whatever height remains.
 * setItem must run first. It stores adItem and contentItem, hides every optional child, then shows
 * at most one media view (Facebook, DFP or plain image) and records that media's aspect ratio.
 * onMeasure and onLayout both ask getImageOrVideoView for the current media view and stack the
 * other children around it. select feeds visibility into the ViewabilityTracker, whose session
 * callbacks pause or resume DFP video, submit the viewed metric and then call the public callback
 * properties.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.ads.MediaView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MarginAwareFrameLayout
import flipboard.gui.MarginAwareFrameLayout.LayoutHelper
import flipboard.gui.section.LeadItemPicker
import flipboard.model.FeedItem
import flipboard.service.FLAdManager
import flipboard.toolbox.view.Selectable
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.getDrawableCompat
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager
import flipboard.util.ViewabilityTracker
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A view for ad [FeedItem]s that programmatically determines how much space can be allocated
 * to the image or video and crops the other elements accordingly.
 */
class ConstructedNativeAdView(context: Context) : MarginAwareFrameLayout(context),
        Selectable, ViewabilityTracker.ViewabilityListener {
    /**
     * Lower bound for the aspect ratio used to size the image or video.
     */
    var minImageAspectRatio = 0f
    /**
     * Called from select with the same visibility flag the tracker receives; the default does
     * nothing.
     */
    var onPageOffsetChanged: (Boolean) -> Unit = {}
    /**
     * This and onSessionEnded below are invoked last in the matching session overrides, after
     * video and metric handling.
     */
    var onSessionBegun: () -> Unit = {}
    var onSessionEnded: () -> Unit = {}
    val titleView: TextView
    private val promotedTextView: TextView
    val callToActionView: TextView
    private val imageView: FLMediaView
    val excerptView: TextView
    private val actionContainer: View
    private val publisherView: TextView
    val advertiserView: TextView
    private val facebookMediaView: com.facebook.ads.MediaView
    val dfpMediaView: com.google.android.gms.ads.formats.MediaView
    private val choicesContainer: ViewGroup
    val publisherLogoView: FLMediaView
    private val playButton: ImageView
    private val muteButton: ImageView
    private val startButton: ImageView
    /**
     * Set only by the video listener attached in setItem; it decides whether the play button calls
     * c() or b() and whether onSessionEnded pauses anything.
     */
    private var videoPlaying = false
    private val viewabilityTracker = ViewabilityTracker(this)
    /**
     * lateinit: the attach, detach and session overrides read it, so setItem must have been called
     * before the view is attached or becomes visible.
     */
    lateinit var adItem: FeedItem
    private lateinit var contentItem: FeedItem
    /**
     * Ensures a(this) runs once per attach and is paired with exactly one i() on detach, even if
     * attach and detach repeat.
     */
    private var registered = false
    /**
     * Setting this false leaves DFP video alone in both session callbacks.
     */
    var shouldHandleVideoPlayAndPause = true
    /**
     * Starts true so the first session calls b() on the DFP controller; onSessionBegun clears it,
     * and onSessionEnded sets it again only after pausing a playing video.
     */
    var shouldResumeVideo = true

    /**
     * Stores the aspect ratio to support images with arbitrary sizes.
     */
    private var imageOrVideoAspectRatio: Float = 1.91f

    /**
     * A stored ratio of 0 falls back to 1.91, and the result is never below minImageAspectRatio;
     * e.g. stored 0 with minimum 2.0 gives 2.0, stored 1.5 with minimum 0 gives 1.5.
     */
    private fun getImageOrVideoAspectRatio() =
            max(minImageAspectRatio, if (imageOrVideoAspectRatio == 0f) 1.91f else imageOrVideoAspectRatio)

    /**
     * Facebook wins over DFP, which wins over imageView; when neither ad view is visible imageView
     * is returned even if it is GONE, so measure and layout always have a view to work with.
     */
    private fun getImageOrVideoView(): View {
        return when {
            facebookMediaView.visibility == View.VISIBLE -> facebookMediaView
            dfpMediaView.visibility == View.VISIBLE -> dfpMediaView
            else -> imageView
        }
    }

    init {
        // Every id looked up below must exist in this layout with the cast type, otherwise the
        // cast throws during construction.
        View.inflate(context, R.layout.constructed_native_ad_item, this)
        titleView = findViewById(R.id.constructed_native_ad_title) as TextView
        promotedTextView = findViewById(R.id.constructed_native_ad_promoted_text) as TextView
        callToActionView = findViewById(R.id.constructed_native_ad_call_to_action) as TextView
        imageView = findViewById(R.id.constructed_native_ad_image) as FLMediaView
        excerptView = findViewById(R.id.constructed_native_ad_excerpt) as TextView
        actionContainer = findViewById(R.id.constructed_native_ad_action_container)
        publisherView = findViewById(R.id.constructed_native_ad_publisher) as TextView
        advertiserView = findViewById(R.id.constructed_native_ad_advertiser) as TextView
        facebookMediaView = findViewById(R.id.constructed_native_ad_facebook_mediaview) as com.facebook.ads.MediaView
        dfpMediaView = findViewById(R.id.constructed_native_ad_dfp_mediaview) as com.google.android.gms.ads.formats.MediaView
        choicesContainer = findViewById(R.id.constructed_native_ad_choices_container) as ViewGroup
        publisherLogoView = findViewById(R.id.constructed_native_ad_publisher_logo) as FLMediaView
        playButton = findViewById(R.id.dfp_mediaview_play_button) as ImageView
        muteButton = findViewById(R.id.dfp_mediaview_mute_button) as ImageView
        startButton = findViewById(R.id.dfp_mediaview_start_button) as ImageView
    }

    fun setItem(item: FeedItem) {
        adItem = item
        // Without a refersTo item binding stops here: adItem is updated but the views keep
        // whatever the previous binding left.
        contentItem = adItem.refersTo ?: return
        val hasFacebookAd = adItem.facebookNativeAd != null
        val hasDfpAd = adItem.dfpUnifiedNativeAd != null
        // Facebook and DFP ads show the plain author name; other ads get an attribution built by
        // LeadItemPicker in light gray.
        val publisherOrAdvertiserDisplayName = when {
            hasFacebookAd || hasDfpAd -> contentItem.authorDisplayName
            else -> LeadItemPicker.createAttribution(context, null, contentItem, context.getColorCompat(R.color
                    .text_lightgray), true, false, true)
        }

        titleView.setTextOrHide(contentItem.strippedTitle)
        // Falls back to the subtitle when there is no stripped excerpt.
        excerptView.setTextOrHide(contentItem.strippedExcerptText ?: contentItem.subtitle)
        callToActionView.setTextOrHide(contentItem.callToActionText)

        /**
         * Reset views from last binding
         */
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER)
        // Views are reused across bindings, so every optional child is reset here before one
        // branch below makes its own views visible.
        imageView.reset()
        imageView.visibility = View.GONE
        facebookMediaView.visibility = View.GONE
        dfpMediaView.visibility = View.GONE
        publisherLogoView.visibility = View.GONE
        publisherView.visibility = View.GONE
        advertiserView.visibility = View.GONE
        // Cleared so an earlier Facebook binding's added view does not stay or stack up.
        choicesContainer.removeAllViews()
        muteButton.visibility = View.GONE
        playButton.visibility = View.GONE
        startButton.visibility = View.GONE

        val image = contentItem.availableImage
        // The Facebook branch needs an image, a DFP ad is taken even without one, and a Facebook
        // ad without an image falls to the DFP branch or, lacking that, to the plain branch where
        // nothing is shown.
        when {
            hasFacebookAd && image != null -> {
                publisherView.setTextOrHide(publisherOrAdvertiserDisplayName)
                choicesContainer.addView(com.facebook.ads.b(context, adItem.facebookNativeAd))
                choicesContainer.visibility = View.VISIBLE
                facebookMediaView.visibility = View.VISIBLE
                facebookMediaView.setNativeAd(adItem.facebookNativeAd)
                // The ratio comes from the content image, not from the Facebook ad.
                imageOrVideoAspectRatio = image.aspectRatio()
            }
            hasDfpAd -> {
                advertiserView.setTextOrHide(publisherOrAdvertiserDisplayName)
                val unifiedNativeAd = adItem.dfpUnifiedNativeAd
                if (unifiedNativeAd != null) {
                    val videoController = unifiedNativeAd.j()
                    // When f() is true the ratio comes from videoController.g(); otherwise the DFP
                    // view is shown only if an image exists.
                    if (videoController.f()) {
                        // The button listeners are wired only when e() is also true, but the video
                        // listener below is attached whenever f() is true.
                        if (videoController.e()) {
                            setVideoControllerVisibility(true)
                            muteButton.setOnClickListener {
                                // The icon is chosen from d() before a(!d()) flips it, so when d()
                                // is true the icon becomes ic_sound_on and a(false) is called.
                                muteButton.setImageDrawable(context.getDrawableCompat(
                                        if (videoController.d())
                                            R.drawable.ic_sound_on
                                        else
                                            R.drawable.ic_sound_off))
                                videoController.a(!videoController.d())
                            }
                            playButton.setOnClickListener {
                                // Relies on videoPlaying, which the listener below keeps in step
                                // with the controller's events.
                                if (videoPlaying) videoController.c() else videoController.b()
                            }
                            startButton.setOnClickListener {
                                videoController.b()
                                setVideoControllerVisibility(true)
                            }
                        }
                        // Overrides a and b set videoPlaying true, c and d set it false; a and d
                        // switch between the play/mute pair and the start button, while b and c
                        // swap the play button between pause and play icons.
                        videoController.a(object : com.google.android.gms.ads.i.a_2() {
                            override fun a() {
                                videoPlaying = true
                                setVideoControllerVisibility(true)
                                super.a()
                            }

                            override fun c() {
                                videoPlaying = false
                                playButton.setImageDrawable(context.getDrawableCompat(R.drawable.ic_play))
                                super.c()
                            }

                            override fun b() {
                                videoPlaying = true
                                playButton.setImageDrawable(context.getDrawableCompat(R.drawable.ic_pause))
                                super.b()
                            }

                            override fun d() {
                                videoPlaying = false
                                setVideoControllerVisibility(false)
                                super.d()
                            }
                        })
                        dfpMediaView.visibility = View.VISIBLE
                        // A g() result of 0 is later replaced by 1.91 in
                        // getImageOrVideoAspectRatio.
                        imageOrVideoAspectRatio = videoController.g()
                    }
                    else if (image != null) {
                        dfpMediaView.visibility = View.VISIBLE
                        imageOrVideoAspectRatio = image.aspectRatio()
                    }
                    // The logo is loaded from b().toString() into publisherLogoView whichever
                    // media case ran above.
                    val logoImage = unifiedNativeAd.d()
                    if (logoImage != null) {
                        ImageManager.createBuilder(context).forLogo().load(logoImage.b().toString()).into(publisherLogoView)
                        publisherLogoView.visibility = View.VISIBLE
                    }
                }
            }
            else -> {
                publisherView.setTextOrHide(publisherOrAdvertiserDisplayName)
                // Without an image no media view is visible and the ratio keeps its previous
                // value.
                if (image != null) {
                    imageView.visibility = View.VISIBLE
                    ImageManager.createBuilder(context)
                            .forContentImage()
                            .placeholder(R.drawable.light_gray_box)
                            .load(image)
                            .into(imageView)
                    imageOrVideoAspectRatio = image.aspectRatio()
                }
            }
        }
    }

    /**
     * Overlays (choices container, video buttons) are measured but add no height; the text views
     * are measured before the media so the media is capped by the height they leave.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val maxHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        val maxWidthWithoutPadding = width - paddingLeft - paddingRight
        val maxHeightWithoutPadding = maxHeight - paddingTop - paddingBottom
        var currentHeight = 0

        /**
         * Measure the choices container
         */
        measureView(choicesContainer, widthMeasureSpec, heightMeasureSpec)

        /**
         * Measure video buttons
         */
        measureChildWithMargins(muteButton, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(playButton, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(startButton, widthMeasureSpec, 0, heightMeasureSpec, 0)

        /**
         * Measure the text views
         */
        measureChildWithMargins(titleView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
        // Title, action container and publisher heights, margins included, are summed first
        // because they are always reserved.
        currentHeight += LayoutHelper.heightWithMargins(titleView)
        measureChildWithMargins(actionContainer, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
        currentHeight += LayoutHelper.heightWithMargins(actionContainer)
        measureView(publisherView, widthMeasureSpec, heightMeasureSpec)
        currentHeight += LayoutHelper.heightWithMargins(publisherView)

        /**
         * Measure the image view
         */
        val imageOrVideoHeight = (maxWidthWithoutPadding / getImageOrVideoAspectRatio()).roundToInt()
        // Example: content width 1000 at ratio 1.91 gives 523.56, rounded to 524; with an exact
        // height of 900 and 300 already used, the cap is min(600, 524) = 524. Under UNSPECIFIED
        // the spec size carries no limit, so the natural height is used.
        val heightConstraint = if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            imageOrVideoHeight
        } else {
            min(maxHeightWithoutPadding - currentHeight, imageOrVideoHeight)
        }
        // Width is forced to the content width, while AT_MOST height lets the media come out
        // shorter than the cap.
        getImageOrVideoView().measure(
                View.MeasureSpec.makeMeasureSpec(maxWidthWithoutPadding, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightConstraint, View.MeasureSpec.AT_MOST))
        currentHeight += LayoutHelper.heightWithMargins(getImageOrVideoView())

        /**
         * Give remaining height to excerpt view
         */
        if (View.MeasureSpec.getMode(heightMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            measureView(excerptView, widthMeasureSpec, heightMeasureSpec)
            currentHeight += LayoutHelper.heightWithMargins(excerptView)
        } else {
            // Integer division floors: 200 px left with a 48 px line height gives 4 lines, while
            // anything under 48 px gives 0 and hides the excerpt.
            val maxLines = (maxHeightWithoutPadding - currentHeight) / excerptView.lineHeight
            if (maxLines <= 0) {
                excerptView.visibility = View.GONE
            } else {
                // Restores an excerpt hidden by an earlier tighter pass, but a blank excerpt keeps
                // the visibility setTextOrHide gave it.
                if (!excerptView.text.isNullOrBlank()) excerptView.visibility = View.VISIBLE
                excerptView.maxLines = maxLines
                measureChildWithMargins(excerptView, widthMeasureSpec, 0, heightMeasureSpec, currentHeight)
                currentHeight += LayoutHelper.heightWithMargins(excerptView)
            }
        }

        /**
         * Set measured dimensions
         */
        setMeasuredDimension(width, ViewGroup.resolveSize(currentHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    /**
     * The vertical order differs from measuring: media, title, publisher and excerpt stack from
     * the top, and the action container is pinned to the bottom.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        var top = paddingTop
        val right = r - l - paddingRight
        val bottom = b - t - paddingBottom

        // Its return value is ignored so the choices container overlays the top end of the media
        // instead of pushing it down.
        LayoutHelper.layoutFromTop(choicesContainer, top, left, right, Gravity.END)
        top += LayoutHelper.layoutFromTop(getImageOrVideoView(), top, left, right, Gravity.CENTER_HORIZONTAL)

        // The play button must be placed first, since the mute button starts at playButton.right
        // along the media's bottom edge.
        LayoutHelper.layoutFromBottom(playButton,
                getImageOrVideoView().bottom,
                getImageOrVideoView().left,
                getImageOrVideoView().right,
                Gravity.START)
        LayoutHelper.layoutFromBottom(muteButton,
                getImageOrVideoView().bottom,
                playButton.right,
                getImageOrVideoView().right,
                Gravity.START)

        // The start button is positioned within the media view's bounds, overlaying it.
        LayoutHelper.positionAt(startButton,
                getImageOrVideoView().left,
                getImageOrVideoView().top,
                getImageOrVideoView().right,
                getImageOrVideoView().bottom)

        top += LayoutHelper.layoutFromTop(titleView, top, left, right, Gravity.START)
        top += LayoutHelper.layoutFromTop(publisherView, top, left, right, Gravity.START)
        LayoutHelper.layoutFromTop(excerptView, top, left, right, Gravity.START)

        LayoutHelper.layoutFromBottom(actionContainer, bottom, left, right, Gravity.CENTER_HORIZONTAL)
    }

    /**
     * Returns the flag unchanged after notifying the tracker and the page-offset callback.
     */
    override fun select(isVisible: Boolean): Boolean {
        viewabilityTracker.onVisibilityChanged(isVisible)
        onPageOffsetChanged(isVisible)
        return isVisible
    }

    /**
     * The two states are exclusive: either mute and play are shown or only the start button is.
     */
    private fun setVideoControllerVisibility(visible: Boolean) {
        if (visible) {
            muteButton.visibility = View.VISIBLE
            playButton.visibility = View.VISIBLE
            startButton.visibility = View.GONE
        } else {
            muteButton.visibility = View.GONE
            playButton.visibility = View.GONE
            startButton.visibility = View.VISIBLE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!registered) {
            adItem.facebookNativeAd?.a(this)
            registered = true
        }
    }

    override fun onDetachedFromWindow() {
        if (registered) {
            adItem.facebookNativeAd?.i()
            registered = false
        }
        super.onDetachedFromWindow()
    }

    /**
     * Resumes or pauses DFP video playback along with the viewability session
     * and notifies the session callbacks.
     **/
    override fun onSessionBegun() {
        // Resumes only on the first session or after onSessionEnded paused the video; the flag is
        // cleared either way.
        if (shouldResumeVideo && shouldHandleVideoPlayAndPause) {
            adItem.dfpUnifiedNativeAd?.j()?.b()
        }
        shouldResumeVideo = false
        onSessionBegun.invoke()
    }

    override fun onSessionEnded(sessionDuration: Long) {
        // Only a video marked playing is paused, and only then is the next session told to resume
        // it.
        if (videoPlaying && shouldHandleVideoPlayAndPause) {
            adItem.dfpUnifiedNativeAd?.j()?.c()
            shouldResumeVideo = true
        }
        // When the referred item has a viewed metric value, it is submitted with this session's
        // duration.
        adItem.refersTo?.adMetricValues?.viewed?.let {
            FLAdManager.submitMetricUrl(it, sessionDuration, null, null, false)
        }
        onSessionEnded.invoke()
    }
}
