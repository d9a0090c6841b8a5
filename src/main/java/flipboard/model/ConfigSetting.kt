/*
 * Holds the remote app configuration that Gson builds from one JSON object, binding most fields to
 * the key in their @SerializedName annotation. Every initializer runs when the object is
 * constructed, so a key absent from the JSON keeps the default written here, and a key that is
 * present replaces it. Durations built with TimeUnit are stored as whole seconds. All properties
 * are read-only vals, and the single computed accessor adapts the referer template for Java
 * formatting.
 */
package flipboard.model

import com.google.gson.annotations.SerializedName
import flipboard.iterators.BaseModel
import java.util.concurrent.TimeUnit

/**
 * The empty primary constructor gives Gson a no-argument constructor to call, and that is what
 * makes the field initializers below run. Without one, Gson allocates the instance without them,
 * and unsent keys would read as zero, false or null instead of these defaults.
 */
class ConfigSetting() : BaseModel() {

    @SerializedName("Pins") val pins: List<PinWrapper>? = null
    @SerializedName("PushNotificationSettings") val pushNotificationSettings: List<String>? = null
    @SerializedName("PushNotificationSettingsGrouped") val pushNotificationSettingsGrouped: PushNotificationSettingInfo? = null
    /**
     * Values are typed Any, so each holds whatever Gson produces for an untyped JSON value: a JSON
     * 1 arrives as the Double 1.0, and a JSON object arrives as a map.
     */
    @SerializedName("PushNotificationSettingsDefaults") val pushNotificationSettingsDefaults: Map<String, Any>? = null
    @SerializedName("SystemFontLanguages") val systemFontLanguages: List<String>? = null
    @SerializedName("AppMinimumVersion") val appMinimumVersion: String? = null
    @SerializedName("AppLatestVersion") val appLatestVersion: String? = null
    @SerializedName("AppDownloadURL") val appDownloadURL: String? = null
    @SerializedName("AppRatingURL") val appRatingURL: String? = null
    @SerializedName("AppRatingBriefingURL") val appRatingBriefingURL = "market://details?id=com.example.briefing"
    @SerializedName("MagazineFetchInterval") val magazineFetchInterval: Long = 0
    @SerializedName("RefetchSectionsAndConfigJSONBackgroundDuration") val refetchSectionsAndConfigJSONBackgroundDuration: Long = 0
    @SerializedName("InvalidateSessionWhenUserLogsOut") val invalidateSessionWhenUserLogsOut = true
    /**
     * 0.toFloat() is just 0.0f, so an absent key leaves a zero interval.
     */
    @SerializedName("UsageSessionRefreshInterval") val usageSessionRefreshInterval: Float = 0.toFloat()
    @SerializedName("FeedTemplateHTMLURLString") val feedTemplateHTMLURLString: String? = null
    /**
     * Private, and read only through getWebViewRefererString. That accessor turns a template such
     * as "ref=%@" into "ref=%s" so it suits String.format, and it yields an empty string instead
     * of null when the key is missing.
     */
    @SerializedName("WebViewRefererString") private val webViewRefererString: String? = null
    @SerializedName("TopicLanguageCodes") val topicLanguageCodes: List<String>? = null
    @SerializedName("TopicCountryCodes") val topicCountryCodes: List<String>? = null
    @SerializedName("TopicLocales") val topicLocales: List<String>? = null

    /**
     * The types here are inferred from the literals, so these are Int fields. A fractional JSON
     * value such as 12.5 makes Gson fail with a syntax error rather than round.
     */
    @SerializedName("FeedFetchInitialItemCount") val feedFetchInitialItemCount = 10
    @SerializedName("FeedFetchLoadMoreItemCount") val feedFetchLoadMoreItemCount = 20
    @SerializedName("MaxFavoritesCount") val maxFavoritesCount = 10
    @SerializedName("MaxSavedItemCount") val maxSavedItemCount = 30
    /**
     * Long default of 18 hours, which is 18 × 3600 = 64800 seconds.
     */
    @SerializedName("MaxStateRestoreAgeSeconds") val maxStateRestoreAgeSeconds = TimeUnit.HOURS.toSeconds(18)
    @SerializedName("TermsOfUseURLString") val termsOfUseURLString = ""
    @SerializedName("PrivacyPolicyURLString") val privacyPolicyURLString = ""
    @SerializedName("CopyrightUrl") val copyrightUrl = "https://about.app.example/copyright/?fromApp=true"
    @SerializedName("TrademarkUrl") val trademarkUrl = "https://about.app.example/trademark/?fromApp=true"
    @SerializedName("AccountHelpURLString") val accountHelpURLString = "https://accounts.app.example/accounts/help"
    /**
     * A JSON array under this key replaces the whole one-element default list rather than adding
     * to it.
     */
    @SerializedName("UserSupportBlackList") val userSupportBlackList = listOf("1506401209")
    val confirmEmailPromptDelayDays = 7
    /**
     * Defaults to 24 hours, 86400 seconds.
     */
    @SerializedName("FollowDiscoveryInjectionMinimumRefreshInterval") val followDiscoveryInjectionMinimumRefreshInterval = TimeUnit.HOURS.toSeconds(24)
    @SerializedName("FollowDiscoveryTopicWhiteList") val followDiscoveryTopicWhiteList: List<String> = emptyList()
    @SerializedName("MaxUpdateAlerts") val maxUpdateAlerts: Int = 0
    /**
     * Stored as one comma-separated String, not a list, so the default packs seven permission
     * names into a single value, and an override must use the same shape.
     */
    @SerializedName("FacebookSingleSignOnReadPermissions") val facebookSingleSignOnReadPermissions = "read_stream,user_photos,friends_photos,user_likes,user_groups,read_friendlists,email"
    @SerializedName("FacebookSingleSignOnPublishPermissions") val facebookSingleSignOnPublishPermissions = "publish_stream,manage_pages"

    @SerializedName("PhotoSaveDomainBlacklist") val photoSaveDomainBlacklist = listOf("www.500px.com")
    @SerializedName("UsageV2Host") val usageV2Host = "https://ue.app.example/usage"
    @SerializedName("BetaUsageV2Host") val betaUsageV2Host = "https://ue-test.app.example/usage"
    @SerializedName("NotificationFetchLimitOverride") val notificationFetchLimitOverride = 50

    /**
     * Defaults to 10 minutes, 600 seconds. The paired maximum below defaults to 2 hours, 7200
     * seconds, twelve times this value.
     */
    @SerializedName("DaydreamFeedFetchInterval") val daydreamFeedFetchInterval: Long = TimeUnit.MINUTES.toSeconds(10)
    @SerializedName("DaydreamFeedFetchIntervalMax") val daydreamFeedFetchIntervalMax: Long = TimeUnit.HOURS.toSeconds(2)
    @SerializedName("FeedFetchLibraryTimeoutInterval") val feedFetchLibraryTimeoutInterval = 100
    @SerializedName("PauseNetworkAfterBackgroundedDelay") val pauseNetworkAfterBackgroundedDelay: Long = 60
    /**
     * The initializer copies pauseNetworkAfterBackgroundedDelay at construction, before Gson
     * assigns any JSON value, so this defaults to 60. If the JSON sets only
     * PauseNetworkAfterBackgroundedDelay to 120, this field still reads 60.
     */
    @SerializedName("PauseNetworkAfterBackgroundedDelayWifi") val pauseNetworkAfterBackgroundedDelayWifi: Long = pauseNetworkAfterBackgroundedDelay

    @SerializedName("HappyUserMinimumDaysSinceLastCrash") val happyUserMinimumDaysSinceLastCrash: Int = 7
    @SerializedName("HappyUserMinimumDetailViewsSinceLastCrash") val happyUserMinimumDetailViewsSinceLastCrash: Int = 4
    @SerializedName("HappyUserHasOwnLocale") val happyUserHasOwnLocale = true
    @SerializedName("ActiveUserMinimumAppUsesPeriod") val activeUserMinimumAppUsesPeriod: Int = 7
    @SerializedName("ActiveUserMinimumAppUsesLastPeriod") val activeUserMinimumAppUsesLastPeriod: Int = 7
    /**
     * The initial delay defaults to 1 day, 86400 seconds, and the repeat delay below defaults to 4
     * days, 345600 seconds.
     */
    @SerializedName("FirstRunNotificationInitialDelay") val firstRunNotificationInitialDelay: Long = TimeUnit.DAYS.toSeconds(1)
    @SerializedName("FirstRunNotificationRepeatDelay") val firstRunNotificationRepeatDelay: Long = TimeUnit.DAYS.toSeconds(4)
    @SerializedName("FirstRunNotificationMaxTimes") val firstRunNotificationMaxTimes: Int = 3
    @SerializedName("DisableNetworkingWhenPaused") val disableNetworkingWhenPaused: Boolean = false
    @SerializedName("ModifyUserAgentForTabletServiceLogin") val modifyUserAgentForTabletServiceLogin = true
    @SerializedName("MaxNumberEmailsPerLookupRequest") val maxNumberEmailsPerLookupRequest = 100
    @SerializedName("DefaultMagazineImageURLString") val defaultMagazineImageURLString = "https://cdn.app.example/assets/invite-contributor/empty-page-background.jpg"
    @SerializedName("AllowUsingPreloadedArticleContent") val allowUsingPreloadedArticleContent = true
    @SerializedName("AllowSharingImageData") val allowSharingImageData = true
    @SerializedName("MaxTimesToDisplayRateMe") val maxTimesToDisplayRateMe: Int = 2
    @SerializedName("MinTimeToDisplayRateMe") val minTimeToDisplayRateMe: Float = 0.toFloat()
    @SerializedName("MinLaunchesToDisplayUpdate") val minLaunchesToDisplayUpdate: Int = 0
    @SerializedName("MinLaunchesToDisplayRateMe") val minLaunchesToDisplayRateMe: Int = 0
    @SerializedName("MinTimeToDisplayRateMeAfterRateLater") val minTimeToDisplayRateMeAfterRateLater: Float = 0.toFloat()
    @SerializedName("EnableWebViewJavascript") val enableWebViewJavascript = true
    @SerializedName("EnableRainbowUnderlineInHome") val enableRainbowUnderlineInHome: Boolean = false
    @SerializedName("BlockAdsInWebViews") val blockAdsInWebViews = true
    @SerializedName("AdBlockListUrl") val adBlockListUrl = "https://cdn.app.example/dev_O/blocklist/domains.txt"
    @SerializedName("DisableOpenMeasurementSDK") val disableOpenMeasurementSDK: Boolean = false
    @SerializedName("BriefingTopicCardRowLimit") val briefingTopicCardRowLimit: Int = 3
    @SerializedName("InstallFlipboardShortcutFromBriefing") val installFlipboardShortcutFromBriefing = true
    @SerializedName("EnableFlipboardIconInAppDrawerFromBriefing") val enableFlipboardIconInAppDrawerFromBriefing = true
    /**
     * Defaults to 30 minutes, 1800 seconds. The hide timeout below defaults to 7 days, 604800
     * seconds.
     */
    @SerializedName("BriefingAutoRefreshTimeoutSeconds") val briefingAutoRefreshTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    @SerializedName("BriefingHideTopicCardAfterDismissTimeoutSeconds") val briefingHideTopicCardAfterDismissTimeoutSeconds: Long = TimeUnit.DAYS.toSeconds(7)

    @SerializedName("EnableBrandSafetyPerformanceTracking") val enableBrandSafetyPerformanceTracking = true
    @SerializedName("EnableGroupNotification") val enableGroupNotification = true

    @SerializedName("BriefingAdsLimit") val briefingAdsLimit: Int = 4
    @SerializedName("BriefingMraidAdsTimeoutSeconds") val briefingMraidAdsTimeoutSeconds: Long = 5
    @SerializedName("DfpMraidAdsTimeoutSeconds") val dfpMraidAdsTimeoutSeconds: Long = 5

    @SerializedName("EnableAdXNativeVideoAd") val enableAdXNativeVideoAd = true
    /**
     * Defaults to 30 minutes, 1800 seconds, while the duration limit below is a plain 15 with no
     * TimeUnit conversion.
     */
    @SerializedName("ShowPersistentVideoTimeoutSeconds") val showPersistentVideoTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    @SerializedName("PersistentVideoDurationLimitSeconds") val persistentVideoDurationLimitSeconds: Long = 15

    /**
     * Maps each string key to a list of ints. An absent key leaves the read-only empty map from
     * mapOf.
     */
    @SerializedName("AdPacing") val adPacing: Map<String, List<Int>> = mapOf()
    /**
     * Gson builds each NglFeedConfig element from the JSON array's objects using that type's own
     * field bindings. An absent key leaves an empty list.
     */
    @SerializedName("NGLFeedConfigs") val nglFeedConfigs: List<NglFeedConfig> = listOf()

    // Converts the iOS-style "%@" placeholder into a Java format specifier
    fun getWebViewRefererString() = webViewRefererString?.replace("%@", "%s") ?: ""

    @SerializedName("WebViewAppIntentBlacklist") val webViewAppIntentBlacklist: List<String>? = null

    @SerializedName("EnableSamsungSso") val enableSamsungSso: Boolean = false

    @SerializedName("LogUpdateFeedFailuresCausedByNetworkErrors") val logUpdateFeedFailuresCausedByNetworkErrors: Boolean = false

    @SerializedName("DFPMinAppVersionNative") val dfpMinAppVersionNative: String? = null

    @SerializedName("DFPMinAppVersionNativeBriefing") val dfpMinAppVersionNativeBriefing: String? = null

    /**
     * Unlike the nullable String variants above, the banner variants are maps that default to
     * empty rather than null. On an unset config, looking up any key returns null from the map
     * rather than failing on the map itself.
     */
    @SerializedName("DFPMinAppVersionBanner") val dfpMinAppVersionBanner: Map<String, String> = mapOf()

    @SerializedName("DFPMinAppVersionBannerBriefing") val dfpMinAppVersionBannerBriefing: Map<String, String> = mapOf()

    @SerializedName("EnableDFPPreTaggingPhase2c") val enableDFPPreTaggingPhase2c: Boolean = false

    @SerializedName("EnableBriefingDFPPreTaggingPhase2c") val enableBriefingDFPPreTaggingPhase2c: Boolean = false

    @SerializedName("EnableBriefingAds") val enableBriefingAds = false
}
