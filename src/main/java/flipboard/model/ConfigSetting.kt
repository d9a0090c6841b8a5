package flipboard.model

import flipboard.iterators.BaseModel
import java.util.concurrent.TimeUnit

/**
 * Property initializers are the values in effect unless replaced; durations built with TimeUnit
 * are in seconds.
 */
class ConfigSetting() : BaseModel() {

    val Pins: List<PinWrapper>? = null
    val PushNotificationSettings: List<String>? = null
    val PushNotificationSettingsGrouped: PushNotificationSettingInfo? = null
    val PushNotificationSettingsDefaults: Map<String, Any>? = null
    val SystemFontLanguages: List<String>? = null
    val AppMinimumVersion: String? = null
    val AppLatestVersion: String? = null
    val AppDownloadURL: String? = null
    val AppRatingURL: String? = null
    val AppRatingBriefingURL = "market://details?id=com.example.briefing"
    val MagazineFetchInterval: Long = 0
    val RefetchSectionsAndConfigJSONBackgroundDuration: Long = 0
    val InvalidateSessionWhenUserLogsOut = true
    /**
     * Declared Float, not Long, unlike the other intervals here.
     */
    val UsageSessionRefreshInterval: Float = 0.toFloat()
    val FeedTemplateHTMLURLString: String? = null
    /**
     * Read only through getWebViewRefererString, which turns null into an empty string.
     */
    private val WebViewRefererString: String? = null
    val TopicLanguageCodes: List<String>? = null
    val TopicCountryCodes: List<String>? = null
    val TopicLocales: List<String>? = null

    val FeedFetchInitialItemCount = 10
    val FeedFetchLoadMoreItemCount = 20
    val MaxFavoritesCount = 10
    val MaxSavedItemCount = 30
    /**
     * 18 hours as seconds: 64800.
     */
    val MaxStateRestoreAgeSeconds = TimeUnit.HOURS.toSeconds(18)
    val TermsOfUseURLString = ""
    val PrivacyPolicyURLString = ""
    val CopyrightUrl = "https://about.app.example/copyright/?fromApp=true"
    val TrademarkUrl = "https://about.app.example/trademark/?fromApp=true"
    val AccountHelpURLString = "https://accounts.app.example/accounts/help"
    val UserSupportBlackList = listOf("1506401209")
    val confirmEmailPromptDelayDays = 7
    /**
     * 24 hours as seconds: 86400.
     */
    val FollowDiscoveryInjectionMinimumRefreshInterval = TimeUnit.HOURS.toSeconds(24)
    val FollowDiscoveryTopicWhiteList: List<String> = emptyList()
    val MaxUpdateAlerts: Int = 0
    /**
     * Several permission names packed into one comma-separated string; the publish permissions
     * below use the same form.
     */
    val FacebookSingleSignOnReadPermissions = "read_stream,user_photos,friends_photos,user_likes,user_groups,read_friendlists,email"
    val FacebookSingleSignOnPublishPermissions = "publish_stream,manage_pages"

    val PhotoSaveDomainBlacklist = listOf("www.500px.com")
    val UsageV2Host = "https://ue.app.example/usage"
    val BetaUsageV2Host = "https://ue-test.app.example/usage"
    val NotificationFetchLimitOverride = 50

    /**
     * 10 minutes = 600 seconds; the maximum below is 2 hours = 7200 seconds.
     */
    val DaydreamFeedFetchInterval: Long = TimeUnit.MINUTES.toSeconds(10)
    val DaydreamFeedFetchIntervalMax: Long = TimeUnit.HOURS.toSeconds(2)
    val FeedFetchLibraryTimeoutInterval = 100
    val PauseNetworkAfterBackgroundedDelay: Long = 60
    /**
     * Copies the value declared just above, so both start at 60; Kotlin rejects this initializer
     * if it is moved above its source.
     */
    val PauseNetworkAfterBackgroundedDelayWifi: Long = PauseNetworkAfterBackgroundedDelay

    val HappyUserMinimumDaysSinceLastCrash: Int = 7
    val HappyUserMinimumDetailViewsSinceLastCrash: Int = 4
    val HappyUserHasOwnLocale = true
    val ActiveUserMinimumAppUsesPeriod: Int = 7
    val ActiveUserMinimumAppUsesLastPeriod: Int = 7
    /**
     * One day = 86400 seconds before the first notification; repeats every 4 days = 345600
     * seconds.
     */
    val FirstRunNotificationInitialDelay: Long = TimeUnit.DAYS.toSeconds(1)
    val FirstRunNotificationRepeatDelay: Long = TimeUnit.DAYS.toSeconds(4)
    val FirstRunNotificationMaxTimes: Int = 3
    val DisableNetworkingWhenPaused: Boolean = false
    val ModifyUserAgentForTabletServiceLogin = true
    val MaxNumberEmailsPerLookupRequest = 100
    val DefaultMagazineImageURLString = "https://cdn.app.example/assets/invite-contributor/empty-page-background.jpg"
    val AllowUsingPreloadedArticleContent = true
    val AllowSharingImageData = true
    val MaxTimesToDisplayRateMe: Int = 2
    val MinTimeToDisplayRateMe: Float = 0.toFloat()
    val MinLaunchesToDisplayUpdate: Int = 0
    val MinLaunchesToDisplayRateMe: Int = 0
    val MinTimeToDisplayRateMeAfterRateLater: Float = 0.toFloat()
    val EnableWebViewJavascript = true
    val EnableRainbowUnderlineInHome: Boolean = false
    val BlockAdsInWebViews = true
    val AdBlockListUrl = "https://cdn.app.example/dev_O/blocklist/domains.txt"
    val DisableOpenMeasurementSDK: Boolean = false
    val BriefingTopicCardRowLimit: Int = 3
    val InstallFlipboardShortcutFromBriefing = true
    val EnableFlipboardIconInAppDrawerFromBriefing = true
    /**
     * 30 minutes = 1800 seconds; the dismiss timeout below is 7 days = 604800 seconds.
     */
    val BriefingAutoRefreshTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    val BriefingHideTopicCardAfterDismissTimeoutSeconds: Long = TimeUnit.DAYS.toSeconds(7)

    val EnableBrandSafetyPerformanceTracking = true
    val EnableGroupNotification = true

    val BriefingAdsLimit: Int = 4
    val BriefingMraidAdsTimeoutSeconds: Long = 5
    val DfpMraidAdsTimeoutSeconds: Long = 5

    val EnableAdXNativeVideoAd = true
    /**
     * 30 minutes = 1800 seconds.
     */
    val ShowPersistentVideoTimeoutSeconds: Long = TimeUnit.MINUTES.toSeconds(30)
    val PersistentVideoDurationLimitSeconds: Long = 15

    /**
     * Empty map by default, so lookups find no pacing list.
     */
    val AdPacing: Map<String, List<Int>> = mapOf()
    val NGLFeedConfigs: List<NglFeedConfig> = listOf()

    // Converts the iOS-style "%@" placeholder into a Java format specifier
    fun getWebViewRefererString() = WebViewRefererString?.replace("%@", "%s") ?: ""

    val WebViewAppIntentBlacklist: List<String>? = null

    val EnableSamsungSso: Boolean = false

    val LogUpdateFeedFailuresCausedByNetworkErrors: Boolean = false

    val DFPMinAppVersionNative: String? = null

    val DFPMinAppVersionNativeBriefing: String? = null

    val DFPMinAppVersionBanner: Map<String, String> = mapOf()

    val DFPMinAppVersionBannerBriefing: Map<String, String> = mapOf()

    val EnableDFPPreTaggingPhase2c: Boolean = false

    val EnableBriefingDFPPreTaggingPhase2c: Boolean = false

    val EnableBriefingAds = false
}
