/*
 * Turns ad slots from the feed into loaded ads, delivered as AdHolder observables. fetchAds tries
 * each candidate in turn through fetchAd, which picks a path by ad type: Facebook native, DFP
 * banner, DFP unified native-plus-banner, or an ad that needs no SDK call. Each SDK path registers
 * callbacks that push the holder into a replaying, serialized subject, and the DFP paths add a
 * config-driven timeout. A later step fetches brand-safety keys when the ad names a URL. Helpers
 * build the synthetic feed items, pick banner sizes from version gates and screen limits, and send
 * pre-tagging requests whose callbacks only log.
 */
package flipboard.util

import com.facebook.ads.NativeAd
import com.google.android.gms.ads.b_2
import flipboard.ads.parseDurationSeconds
import flipboard.gui.section.StoryboardHelper
import flipboard.gui.section.item.PublisherAdItemView
import flipboard.model.Ad
import flipboard.model.AdHints
import flipboard.model.AdUnit
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.BrandSafetyManager
import flipboard.service.ConfigHolder
import flipboard.service.FLAdManager
import flipboard.service.FLAdManager.AdHolder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ConfigLoader.loadCurrentConfig
import flipboard.toolbox.Format
import flipboard.toolbox.isNotNullOrEmpty
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMainThread
import rx.Observable
import rx.subjects.ReplaySubject
import rx.subjects.SerializedSubject
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object NativeAdHelper {

    /**
     * Builds two items: an inner post holding the Facebook ad's text, image and the holder, with
     * sharing, liking and replying turned off, and an outer native-ad wrapper that refers to it
     * and also carries the raw ad. Both ids come from facebookAd.g() with different prefixes.
     */
    @JvmStatic
    fun createFacebookAdItem(facebookAd: NativeAd, adHolder: FLAdManager.AdHolder): FeedItem {
        val item = FeedItem().apply {
            id = "synthetic-facebook-ad-post${facebookAd.g()}"
            type = "post"
        }
        val adCoverImage = facebookAd.b()
        item.run {
            title = facebookAd.c()
            strippedExcerptText = facebookAd.d()
            authorDisplayName = facebookAd.f()
            callToActionText = facebookAd.e()
            image = Image(largeURL = adCoverImage.a()).apply {
                original_width = adCoverImage.b()
                original_height = adCoverImage.c()
            }
            canShareLink = false
            canShare = false
            canLike = false
            canReply = false
            hideCaretIcon = true
            this.adHolder = adHolder
        }

        return FeedItem().apply {
            type = "native-ad"
            refersTo = item
            id = "ad-" + facebookAd.g()
            this.facebookNativeAd = facebookAd
            this.adHolder = adHolder
        }
    }

    /**
     * Chains candidates with onErrorResumeNext: for [A, B, C], A is tried first, B only if A
     * fails, and C only if B fails. Each fetchAd is cold, so a later candidate's load starts only
     * when it is reached. ads must be non-empty, since ads[0] is read directly.
     */
    @JvmStatic
    fun fetchAds(ads: List<Ad>, maxWidth: Int, maxHeight: Int, section: Section?, item: FeedItem?): Observable<AdHolder> {
        // With Open Measurement disabled in config, every candidate loses its verification scripts
        // and preembedded flag before any load; the Ad objects are changed in place.
        if (ConfigHolder.getConfig().disableOpenMeasurementSDK) {
            for (ad in ads) {
                ad.vendor_verification_scripts = null
                ad.opensdk_preembedded = false
            }
        }
        var result = fetchAd(ads[0], maxWidth, maxHeight, section, item)
        for (i in 1 until ads.size) {
            result = result.onErrorResumeNext(fetchAd(ads[i], maxWidth, maxHeight, section, item))
        }
        return result.onErrorReturnNoAdWithComputation(ads)
    }

    /**
     * If every candidate fails, the last ad is marked TYPE_NO_AD and emitted instead, so
     * subscribers get a holder rather than an error; that Ad object is changed in place.
     */
    private fun Observable<AdHolder>.onErrorReturnNoAdWithComputation(ads: List<Ad>): Observable<AdHolder> {
        return this.onErrorReturn {
            val noAd = ads.last()
            noAd.ad_type = Ad.TYPE_NO_AD
            AdHolder(noAd)
        }.observeOnComputation()
    }

    /**
     * Nothing runs until subscription. The ad then passes through observeOnMainThread before a
     * loader is chosen, and the chosen loader's observable becomes the flatMap result.
     */
    private fun fetchAd(ad: Ad, maxWidth: Int, maxHeight: Int, section: Section?, item: FeedItem?): Observable<AdHolder> {
        return Observable.just(ad).observeOnMainThread().flatMap {
            // These flags are fixed here. With videoAllowed true and checkVideoDuration false, the
            // video branch below keeps isDurationAllowed true and no category is excluded.
            val fromBriefing = false
            val videoAllowed = true
            val checkVideoDuration = false
            val adHolder = AdHolder(it)
            // Hints on the item win over hints on the section; with neither, adUnit stays null and
            // the DFP-redirect branch can't match.
            val adHints = item?.adhints ?: section?.meta?.adHints
            val adUnit = adHints?.let { hints -> findDfpAdUnit(hints) }

            // includeBanner is !fromBriefing, so 1x1 is always offered when its version gate
            // passes. The 300-wide in-article sizes are added only when no item was passed.
            val bannerSizes = getBannerSizes(maxWidth, maxHeight, !fromBriefing, item == null)
            // The pretagging data is stored on the Ad before any branch, so it is set even for ads
            // that then fail.
            it.setPretaggingAdHints(adHints)
            it.setPretaggingAdSizes(bannerSizes)
            it.setPretaggingCategoryExclusionValues(if (videoAllowed) null else listOf("video"))
            // Branches are checked in order. A native AdX ad takes the unified path with no sizes
            // or key values, while only the DFP-redirect case passes banner sizes and the hint
            // unit's key values.
            if (it.ad_type == "native_facebook") {
                loadFacebookAd(adHolder, fromBriefing)
            } else if (it.ad_type == "standard" && it.item.isMraidAdx) {
                loadDfpMraidAd(adHolder, fromBriefing, bannerSizes)
            } else if (it.ad_type == "native" && it.item.isNativeAdx) {
                loadDfpUnifiedAd(adHolder, fromBriefing)
            } else if (it.ad_type == "native" && it.item.isDfpRedirect && it.item != null && adUnit != null) {
                // The redirect item takes its unit id from the hints, replacing whatever id the
                // item carried.
                adHolder.ad.item.dfp_unit_id = adUnit.unit_id
                loadDfpUnifiedAd(adHolder, fromBriefing, bannerSizes, adUnit.kvs)
            } else if (it.isValid && !it.isThirdPartyNetworkAd) {
                var isDurationAllowed = true
                if (it.ad_type == "video") {
                    if (!videoAllowed) {
                        isDurationAllowed = false
                    } else if (checkVideoDuration) {
                        val maxVideoDuration = ConfigHolder.getConfig().persistentVideoDurationLimitSeconds
                        val vastDuration = parseDurationSeconds(it.item?.vast)
                        isDurationAllowed = vastDuration <= maxVideoDuration
                    }
                }
                if (isDurationAllowed) {
                    adHolder.attachAdItem()
                    return@flatMap Observable.just(adHolder.prepareStoryboardAd())
                }
                Observable.error<AdHolder>(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or video duration is too long"))
            } else {
                Observable.error<AdHolder>(IllegalArgumentException("Unknown ad type: ${it.ad_type}"))
            }
        }.flatMap { adHolder ->
            val brandSafetyUrl = adHolder.ad.brandsafety
            if (brandSafetyUrl.isNullOrBlank()) {
                return@flatMap Observable.just(adHolder)
            }
            BrandSafetyManager.getBrandSafetyKeys(brandSafetyUrl)
                    .doOnNext { adHolder.brandSafetyKeys = it }.map { adHolder }
        }
    }

    /**
     * Sends a DFP request marked isPreTag=1 whose native and banner listeners only log; no holder
     * is ever produced. Banner sizes and options are registered only when supportedAdSizes has
     * entries, so an empty list registers only the native listener.
     */
    @JvmStatic
    fun handleDfpPretagging(adUnitId: String,
                            keyValues: Map<String, Any>?,
                            supportedAdSizes: List<DfpAdSize>,
                            excludedCategories: List<String>?) {
        val context = FlipboardManager.instance.appContext
        AccountErrorHelper.trace("NativeAdHelper:handleDfpPretagging")

        val builder = b_2.a_2(context, adUnitId).apply {
            a(NativePreTagListener)
            if (supportedAdSizes.isNotEmpty()) {
                a(BannerPreTagListener,
                        *supportedAdSizes.map { com.google.android.gms.ads.d(it.width, it.height) }.toTypedArray())
                a(com.google.android.gms.ads.formats.l.a_2().a())
            }
            // Errors are logged and otherwise dropped; nothing is returned to the caller.
            a(object : com.google.android.gms.ads.a_2() {
                override fun a(errorCode: Int) {
                    FLAdManager.log.info("DFP pre-tagging receive error (%s)", errorCode)
                }
            })
        }

        val publisherRequestBuilder = com.google.android.gms.ads.a.c.a_2().apply {
            // List values are sent element by element as strings, so pos = [1, 2] becomes the
            // strings 1 and 2; any other value is sent as its toString().
            keyValues?.forEach { (key, value) ->
                if (value is List<*>) {
                    a(key, value.map { it.toString() })
                } else {
                    a(key, value.toString())
                }
            }
            a("isPreTag", "1")
            // Each excluded category is passed to the request builder after the key values.
            excludedCategories?.forEach {
                a(it)
            }
        }

        builder.a().a(publisherRequestBuilder.a())
    }

    /**
     * Loads a banner-only DFP ad into a publisher ad view. It serves standard mraid-adx ads
     * directly and is the fallback when the app version is below the unified-native minimum. The
     * returned observable emits the holder once, fails, or times out.
     */
    private fun loadDfpMraidAd(adHolder: AdHolder, fromBriefing: Boolean, dfpAdSizes: List<DfpAdSize>?, keyValues: Map<String, Any>? = null): Observable<AdHolder> {
        val context = FlipboardManager.instance.appContext
        AccountErrorHelper.trace("NativeAdHelper:handleDfpMraidAd")
        // A dfp_ad_unit_id_override preference, when present, replaces the unit id on the ad item
        // itself, so the change stays on the Ad after this call.
        val overrideAdUnitId = FlipboardManager.instance.preferences.getString("dfp_ad_unit_id_override", null)
        if (overrideAdUnitId != null) {
            adHolder.ad.item.dfp_unit_id = overrideAdUnitId
        }
        FLAdManager.log.info("DFP request info:" +
                " Unit id: ${adHolder.ad.item.dfp_unit_id}," +
                " Banner ad sizes: ${dfpAdSizes?.map { "${it.width}x${it.height}" }.orEmpty().joinToString(separator = ", ")}," +
                " Targeting key values: ${keyValues?.map { "${it.key}=${it.value}" }.orEmpty().joinToString()}," +
                " Excluded categories: ${emptyList<String>().joinToString()}")

        // ReplaySubject keeps the result for a subscriber that arrives after the callback has
        // fired. SerializedSubject lets callbacks from other threads push into it without
        // overlapping.
        val observable = ReplaySubject.create<AdHolder>()
        val subject = SerializedSubject(observable)
        // A null or empty size list fails at once and is logged as non-fatal. For example, a call
        // from fetchAd with an item present gets an empty list whenever the 1x1 version gate
        // fails.
        if (dfpAdSizes.isNotNullOrEmpty()) {
            val adView = com.google.android.gms.ads.a.d(context)
            adView.adUnitId = adHolder.ad.item.dfp_unit_id
            dfpAdSizes?.let { sizes ->
                adView.setAdSizes(*sizes.map { com.google.android.gms.ads.d(it.width, it.height) }
                        .toTypedArray())
            }
            adView.adListener = object : com.google.android.gms.ads.a_2() {
                // b() relabels the ad as a standard mraid-adx item sized to adView.adSize, wraps
                // the view for display and emits the holder, the same work DfpBannerListener does
                // on the unified path.
                override fun b() {
                    FLAdManager.log.info("DFP banner ad loaded")
                    FLAdManager.log.info(adView.adSize.toString())

                    adHolder.ad.ad_type = "standard"
                    adHolder.ad.item.apply {
                        type = "mraid-adx"
                        dfp_ad_sizes = listOf(DfpAdSize(adView.adSize.a(), adView.adSize.b()))
                    }
                    adHolder.view = PublisherAdItemView(context).apply {
                        setFromBriefing(fromBriefing)
                        setPublisherAdView(adView)
                        setItem(null, adHolder.ad.item)
                    }

                    adHolder.attachAdItem()
                    subject.onNext(adHolder)
                    subject.onCompleted()
                }

                override fun a(errorCode: Int) {
                    FLAdManager.log.info("DFP banner ad failed to load (%s)", errorCode)
                    subject.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                }

                // a() keeps the parent behaviour through super, then reports a click from the feed
                // item's own click fields; with a null item nothing is tracked.
                override fun a() {
                    super.a()
                    adHolder.ad.item?.let { feedItem ->
                        FLAdManager.trackClick(feedItem.clickValue, feedItem.clickTrackingUrls, feedItem.flintAd, fromBriefing)
                    }
                }
            }

            // The request reaches the view only after the unit id, sizes and listener are set.
            adView.a(buildPublisherRequest(keyValues))
        } else {
            val exception = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            CrashLogger.logNonFatal(exception, null)
            subject.onError(exception)
        }

        FLAdManager.log.debug("Loading DFP banner ad")
        // The timeout counts from subscription to the first emission. A TimeoutException is logged
        // as non-fatal and still reaches the subscriber as an error.
        val dfpMraidAdsTimeoutSeconds = loadCurrentConfig().dfpMraidAdsTimeoutSeconds
        return subject.timeout(dfpMraidAdsTimeoutSeconds, TimeUnit.SECONDS)
                .doOnError {
                    if (it is TimeoutException) {
                        CrashLogger.logNonFatal(it, "DFP request timed out after $dfpMraidAdsTimeoutSeconds seconds")
                    }
                }
    }

    /**
     * Makes one request for a native ad and, when sizes are given, a banner. DfpNativeListener or
     * DfpBannerListener emits the holder, and DfpAdListener turns error codes into failures. Below
     * the configured minimum version (briefing or regular, by app mode) it falls back to
     * loadDfpMraidAd with the same arguments.
     */
    @JvmStatic
    fun loadDfpUnifiedAd(adHolder: AdHolder, fromBriefing: Boolean,
        dfpAdSizes: List<DfpAdSize>? = null, keyValues: Map<String, Any>? = null): Observable<AdHolder> {
        if (!isVersionSupported(if (FlipboardManager.instance.isBriefing)
                    ConfigHolder.getConfig().dfpMinAppVersionNativeBriefing
                else
                    ConfigHolder.getConfig().dfpMinAppVersionNative)) {
            return loadDfpMraidAd(adHolder, fromBriefing, dfpAdSizes, keyValues)
        }

        val observable = ReplaySubject.create<AdHolder>()
        val subject = SerializedSubject(observable)

        // This is the same unit-id override as in loadDfpMraidAd, and it also mutates the ad item.
        val overrideAdUnitId = FlipboardManager.instance.preferences.getString("dfp_ad_unit_id_override", null)
        if (overrideAdUnitId != null) {
            adHolder.ad.item.dfp_unit_id = overrideAdUnitId
        }

        FLAdManager.log.info("DFP request info:" +
                " Unit id: ${adHolder.ad.item.dfp_unit_id}," +
                " Banner ad sizes: ${dfpAdSizes?.map { "${it.width}x${it.height}" }.orEmpty().joinToString(separator = ", ")}," +
                "  Targeting key values: ${keyValues?.map { "${it.key}=${it.value}" }.orEmpty().joinToString()}," +
                " Excluded categories: ${emptyList<String>().joinToString()}")

        val options = com.google.android.gms.ads.formats.c.a_2()
                .a(com.google.android.gms.ads.j.a_2().a().b())
                .a()
        val context = FlipboardManager.instance.appContext
        val dfpUnitId = adHolder.ad.item.dfp_unit_id
        val builder = b_2.a_2(context, dfpUnitId).a(options)
        builder.a(DfpNativeListener(subject, adHolder))
        // The banner listener and sizes are registered only when dfpAdSizes is non-null; an empty
        // list still registers the banner listener, with no sizes.
        dfpAdSizes?.let { sizes ->
            val dfpSizes = sizes.map { com.google.android.gms.ads.d(it.width, it.height) }
                    .toTypedArray()
            builder.a(DfpBannerListener(adHolder, fromBriefing, subject, builder, sizes), *dfpSizes)
            builder.a(com.google.android.gms.ads.formats.l.a_2().a())
        }
        builder.a(DfpAdListener(subject, adHolder, fromBriefing)).a()

        FLAdManager.log.info("Loading DFP ad using native + banner unified request")
        builder.a().a(buildPublisherRequest(keyValues))

        // This uses the same timeout as the banner path, and TimeoutErrorHandler does the
        // non-fatal logging.
        val dfpMraidAdsTimeoutSeconds = loadCurrentConfig().dfpMraidAdsTimeoutSeconds
        return subject.timeout(dfpMraidAdsTimeoutSeconds, TimeUnit.SECONDS)
                .doOnError(TimeoutErrorHandler(dfpMraidAdsTimeoutSeconds))
    }

    /**
     * Returns in-article sizes first, 300x600 then 300x250, each gated by the config minimum for
     * its key in the briefing or regular map, then 1x1 when includeBanner is set and its gate
     * passes. A key missing from the map counts as supported.
     */
    @JvmStatic
    fun getBannerSizes(maxWidth: Int, maxHeight: Int, includeBanner: Boolean, includeInArticle: Boolean) = mutableListOf<DfpAdSize>().apply {
        if (includeInArticle) {
            addAll(mutableListOf<DfpAdSize>().apply {
                if (FlipboardManager.instance.isBriefing) {
                    if (isVersionSupported(ConfigHolder.getConfig().dfpMinAppVersionBannerBriefing["300x600"])) {
                        add(DfpAdSize(300, 600))
                    }
                    if (isVersionSupported(ConfigHolder.getConfig().dfpMinAppVersionBannerBriefing["300x250"])) {
                        add(DfpAdSize(300, 250))
                    }
                } else {
                    if (isVersionSupported(ConfigHolder.getConfig().dfpMinAppVersionBanner["300x600"])) {
                        add(DfpAdSize(300, 600))
                    }
                    if (isVersionSupported(ConfigHolder.getConfig().dfpMinAppVersionBanner["300x250"])) {
                        add(DfpAdSize(300, 250))
                    }
                }
            }.filter {
                // Sizes must fit strictly, with 30 extra pixels of height. For maxWidth 320 and
                // maxHeight 600, 300x600 is dropped because 630 is not below 600, and 300x250 is
                // kept because 280 is below 600.
                it.width < maxWidth && (it.height + 30) < maxHeight
            })
        }
        // 1x1 skips the fit check, so it is offered whatever the maxima.
        if (includeBanner) {
            if (FlipboardManager.instance.isBriefing) {
                if (isVersionSupported(ConfigHolder.getConfig().dfpMinAppVersionBannerBriefing["1x1"])) {
                    add(DfpAdSize(1, 1))
                }
            } else if (isVersionSupported(ConfigHolder.getConfig().dfpMinAppVersionBanner["1x1"])) {
                add(DfpAdSize(1, 1))
            }
        }
    }

    /**
     * Entry point for callers with their own sizes and key values. It is never from briefing, and
     * because sizes are non-null the banner listener is always registered.
     */
    @JvmStatic
    fun loadDfpAd(adHolder: AdHolder, supportedAdSizes: List<DfpAdSize>, keyValues: Map<String, Any>): Observable<AdHolder> {
        return loadDfpUnifiedAd(adHolder, fromBriefing = false, dfpAdSizes = supportedAdSizes, keyValues = keyValues)
    }

    /**
     * Uses the same key-value conversion as handleDfpPretagging, without the isPreTag marker or
     * category exclusions; null keyValues gives a request with no key values.
     */
    private fun buildPublisherRequest(keyValues: Map<String, Any>?): com.google.android.gms.ads.a.c {
        val publisherRequestBuilder = com.google.android.gms.ads.a.c.a_2().apply {
            keyValues?.forEach { (key, value) ->
                if (value is List<*>) {
                    a(key, value.map { it.toString() })
                } else {
                    a(key, value.toString())
                }
            }
        }
        return publisherRequestBuilder.a()
    }

    /**
     * Compares against a fixed version, "3.0.7" for briefing and "4.2.2" otherwise. A null minimum
     * means no minimum.
     */
    private fun isVersionSupported(minVersion: String?): Boolean {
        minVersion ?: return true
        val minApiVersion = FlipboardManager.instance.parseVersion(minVersion)
        val currentApiVersion = FlipboardManager.instance.parseVersion(
                if (FlipboardManager.instance.isBriefing) "3.0.7" else "4.2.2")
        // Equal versions count as supported. Under parseVersion's ordering, a minimum of 4.3.0
        // fails outside briefing because it ranks above 4.2.2, while 4.2.2 itself passes.
        return minApiVersion <= currentApiVersion
    }

    /**
     * Returns the first unit of type dfp that has an id, or null when none does, including for an
     * empty unit list.
     */
    @JvmStatic
    fun findDfpAdUnit(adHints: AdHints): AdUnit? {
        return adHints.units.find { unit -> unit.type == "dfp" && unit.unit_id != null }
    }

    /**
     * Sets up a Facebook NativeAd for the ad's placement_id and exposes the outcome through a
     * replaying subject. b() reports a click, the one-argument a() builds the item with
     * createFacebookAdItem and emits it, and the two-argument a() fails with an IOException. That
     * exception carries the error's fields, or fixed text when the error is null. No timeout is
     * applied here, unlike the DFP paths.
     */
    @JvmStatic
    fun loadFacebookAd(adHolder: AdHolder, fromBriefing: Boolean): Observable<AdHolder> {
        val context = FlipboardManager.instance.appContext
        val facebookAd = NativeAd(context, adHolder.ad.placement_id)
        val observable = ReplaySubject.create<AdHolder>()
        val subject = SerializedSubject(observable)
        facebookAd.a(object : com.facebook.ads.d {
            override fun b(ad: com.facebook.ads.a_2) {
                FLAdManager.trackClick(adHolder.ad.click_value, adHolder.ad.click_tracking_urls, adHolder.ad, fromBriefing)
                FLAdManager.log.info("native facebook ad clicked")
            }

            override fun a(ad: com.facebook.ads.a_2) {
                FLAdManager.log.info("native facebook ad loaded")
                adHolder.ad.item = createFacebookAdItem(facebookAd, adHolder)
                subject.onNext(adHolder)
                subject.onCompleted()
            }

            override fun a(ad: com.facebook.ads.a_2, error: com.facebook.ads.c?) {
                subject.onError(IOException(error?.run {
                    Format.format("Facebook error %s (%s)",
                            this.b(),
                            this.a())
                } ?: "Facebook error, error object is null"))
            }
        })
        FLAdManager.log.info("requesting native facebook ad")
        facebookAd.a()

        return subject
    }

    // Tags the ad's item with the holder and wraps a plain ad item in a synthetic "native-ad" item referring to it.
    @JvmStatic
    fun AdHolder.attachAdItem() {
        // A null item leaves the holder untouched.
        val feedItem = ad.item ?: return
        feedItem.adHolder = this

        // Groups are never wrapped: the group and each child get the holder, and a null child list
        // is skipped.
        if (feedItem.isGroup) {
            feedItem.items?.forEach {
                it.adHolder = this
            }
            return
        }

        // Video, MRAID and MRAID-AdX items keep only the holder tag and stay unwrapped.
        if (feedItem.isVideoAd || feedItem.isMraidAd || feedItem.isMraidAdx) {
            return
        }

        feedItem.hideCaretIcon = true
        // The wrapper reuses the inner item's id, so both items share one id while ad.item now
        // points to the wrapper.
        ad.item = FeedItem().apply {
            refersTo = feedItem
            id = feedItem.id
            type = "native-ad"
            adHolder = this@attachAdItem
        }
    }

    /**
     * Calls the storyboard template helper only for storyboard items and returns the same holder,
     * so it fits inside Observable.just.
     */
    @JvmStatic
    fun AdHolder.prepareStoryboardAd(): AdHolder {
        if (this.ad.item?.isStoryBoard == true) {
            StoryboardHelper.getLargeVideoAdTemplate(this.ad.item)
        }
        return this
    }

    /**
     * Config switch that DfpNativeListener reads to decide whether to reject an ad when
     * nativeAd.j().f() is true.
     */
    @JvmStatic
    fun isNativeVideoAdEnabled(): Boolean {
        return ConfigHolder.getConfig().enableAdXNativeVideoAd
    }

    /**
     * Mirrors createFacebookAdItem for a DFP native ad: an inner native-adx item and an outer
     * native-ad wrapper, both holding the SDK ad and the holder. Text fields equal to a lone
     * underscore become null. Only the first entry of nativeAd.b() supplies the image, sized by
     * its drawable's intrinsic size.
     */
    @JvmStatic
    fun createDfpNativeItem(nativeAd: com.google.android.gms.ads.formats.m, adHolder: AdHolder): FeedItem {
        val item = FeedItem().apply {
            // The inner id uses the ad object's hashCode and the wrapper id uses the holder's
            // ad_id, so the two ids differ.
            id = "synthetic-dfp-native-ad-${nativeAd.hashCode()}"
            type = "native-adx"
            dfpUnifiedNativeAd = nativeAd
            title = nativeAd.a()?.nullIfUnderscore()
            strippedExcerptText = nativeAd.c()?.nullIfUnderscore()
            authorDisplayName = nativeAd.f()?.nullIfUnderscore()
            callToActionText = nativeAd.e()?.nullIfUnderscore()
            nativeAd.b().firstOrNull()?.let {
                image = Image(largeURL = it.b().toString()).apply {
                    drawable = it.a()
                    original_width = it.a().intrinsicWidth
                    original_height = it.a().intrinsicHeight
                }
            }
            this.adHolder = adHolder
        }

        return FeedItem().apply {
            type = "native-ad"
            refersTo = item
            id = "ad-" + adHolder.ad.ad_id
            dfpUnifiedNativeAd = nativeAd
            this.adHolder = adHolder
        }
    }

    /**
     * Only an exact single underscore maps to null; a double underscore or an empty string is
     * returned unchanged.
     */
    private fun String.nullIfUnderscore(): String? {
        if (this == "_") {
            return null
        }
        return this
    }
}
