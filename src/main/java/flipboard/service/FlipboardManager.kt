package flipboard.service

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.abtest.testcase.OOMTest
import flipboard.activities.LaunchActivity
import flipboard.activities.LogOutActivity
import flipboard.fcm.FcmRegistrar
import flipboard.io.AdBlocker
import flipboard.iterators.Json
import flipboard.io.NetworkAvailable
import flipboard.model.ConfigEdition
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.model.UserInfo
import flipboard.service.audio.FLAudioManager
import flipboard.terms.TermsAcceptance
import flipboard.terms.TermsOfUse
import flipboard.toolbox.ForegroundTracker
import flipboard.toolbox.MessageListener
import flipboard.toolbox.events.MessageBus
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.usage.UsageTracker
import flipboard.util.Log
import flipboard.util.TouchTracker
import flipboard.util.clearOnboardingState
import okhttp3.HttpUrl
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The app's core, made once by initialize: context, preferences, the current user, the server's
 * client, the watched files, the network and usage upload.
 */
class FlipboardManager private constructor(val appContext: Context) {
    enum class LoginMessage { SUCCEEDED, MAINTENANCE, FAILED, ACCOUNT_DISABLED, WRONG_CREDENTIALS, OFFLINE }

    enum class UpdateAccountMessage { SUCCEEDED, FAILED_WITH_MESSAGE, FAILED }

    enum class SectionsAndAccountMessage { FLIPBOARD_ACCOUNT_LOGGED_IN, FLIPBOARD_ACCOUNT_UPDATED, FLIPBOARD_ACCOUNT_CREATED }

    class SectionsAndAccountEvent(message: SectionsAndAccountMessage, val arg: Any?) : MessageBus.Message<SectionsAndAccountMessage>(message)

    val context: Context get() = appContext

    val application: Application get() = appContext as Application

    @JvmField
    val resources: Resources = appContext.resources

    @JvmField
    val sharedPreferences: SharedPreferences = appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)

    val preferences: SharedPreferences get() = sharedPreferences

    fun getSharedPreferences() = sharedPreferences

    /** This install's id, made on the first start. */
    var udid: String = sharedPreferences.getString("udid", null)
            ?: UUID.randomUUID().toString().also { sharedPreferences.edit().putString("udid", it).apply() }

    @JvmField
    val abTestSeed = udid

    /** The session id the news-stream app gave with the user it synced, if any. */
    var tuuid: String? = null

    /** The server's address; a setting, so that a run can point the app at another server. */
    val flapBaseUrl: String get() = sharedPreferences.getString("server_baseurl", null) ?: DEFAULT_BASE_URL

    /** "phone" or "tablet": which overrides of the config apply. */
    val idiom: String = if (resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone"

    /** The device, as the ad server and the terms dialog need to know it. */
    inner class DeviceInfo {
        val device: String = Build.DEVICE
        val model: String = Build.MODEL
        val version: String = Build.VERSION.RELEASE
        fun isPhone() = idiom == "phone"
    }

    @JvmField
    val deviceInfo = DeviceInfo()

    fun getDeviceInfo() = deviceInfo

    /** Whether screens use their compact layout, as on phones. */
    fun isCompactLayout() = idiom == "phone"

    /** Whether section screens show their action bar over full-bleed pages, as on phones. */
    fun shouldShowActionBar() = isCompactLayout()

    val isTablet: Boolean get() = idiom == "tablet"

    /**
     * An asset of the app, read as JSON; null when it is missing or can't be read.
     */
    fun <T> loadJsonAsset(context: Context, name: String, type: Class<T>): T? =
            try { context.assets.open(name).use { Json.fromJson(it, type) } } catch (e: IOException) { null }

    @JvmField
    var user = User("0")

    fun getUser() = user

    fun currentUser() = user

    private var userSession: UserSession? = null

    /** The current user's session; a new user starts a new one. */
    val session: UserSession get() = userSession?.takeIf { it.user === user } ?: UserSession(user).also { userSession = it }

    @JvmField
    val crashInfo = CrashInfo()

    val breadcrumbTracker: CrashInfo get() = crashInfo

    val networkTracker: CrashInfo get() = crashInfo

    val logger: Log = Log.mainLog

    /** The typeface of the app's text. */
    val typeface: Typeface = Typeface.DEFAULT

    /** The app's typeface in the weight a view asks for ("bold", "normal" ...). */
    fun getTypefaceForWeight(weight: String?): Typeface = if (weight == "bold") Typeface.create(typeface, Typeface.BOLD) else typeface

    /** Whether the system runs animations (the user has not turned them off). */
    fun animationsEnabled() = Settings.Global.getFloat(appContext.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) != 0f

    /** Whether items open in the app's reader with its transitions; a setting, off unless set. */
    fun useInAppArticles() = sharedPreferences.getBoolean("pref_key_use_in_app_articles", false)
    /** The faces text overlays ask for by weight and family, from the platform's families. */
    fun getRegularTypeface(): Typeface = Typeface.DEFAULT

    fun getLightTypeface(): Typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)

    fun getMediumTypeface(): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)

    /** The typeface of the small labels drawn over previews. */
    val floatingLabelTypeface: Typeface get() = getMediumTypeface()

    fun getCondensedTypeface(): Typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)

    fun getBoldTypeface(): Typeface = Typeface.DEFAULT_BOLD

    fun getBlackTypeface(): Typeface = Typeface.create("sans-serif-black", Typeface.NORMAL)

    fun getSerifTypeface(): Typeface = Typeface.SERIF

    fun getBoldSerifTypeface(): Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)

    val log: Log get() = logger

    /** Whether a dialog asking to sign in to a service again is up. */
    var isReloggingIn = false

    /** The app's version name, such as "1.0". */
    val version: String = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: "0"
    /** Whether this is the Briefing build of the app; it is not. */
    val isBriefing = false

    /** Whether pushed messages go to Briefing's own push handling: only in the Briefing build. */
    fun isPushEnabled() = isBriefing

    /** Whether the first launch goes without the topic picker; it has one (FirstLaunchHelper adds its sections). */
    fun isTopicPickerDisabled() = false

    /** How often the app has been started, this start included. */
    val sessionLaunches: Int = sharedPreferences.getInt("session_launches", 0) + 1

    /**
     * A version as one number: "4.2.13" gives 4002013.
     */
    fun parseVersion(version: String): Long =
            version.split('.').take(3).map { it.takeWhile(Char::isDigit).toLongOrNull() ?: 0L }
                    .plus(listOf(0L, 0L, 0L)).take(3).fold(0L) { number, part -> number * 1000 + part }

    @JvmField
    var currentEdition = ConfigEdition().apply {
        displayName = Locale.getDefault().displayName
        locale = Locale.getDefault().toString()
    }

    var currentTouch: TouchTracker? = null

    var dynamicStrings: MutableMap<String, String>? = null

    var trendingSearches: List<String> = emptyList()

    var navFrom: String? = null

    var pendingUrl: String? = null

    var cachedInstalledVersion: String? = null

    var currentActivity: Activity? = null
        private set

    fun setCurrentActivity(activity: Activity?) {
        currentActivity = activity
    }

    /** The item the user is on in each section shown, by section id. */
    private val currentItems = HashMap<String, FeedItem>()

    fun setCurrentItem(section: Section?, item: FeedItem?) {
        val id = section?.id ?: return
        if (item == null) currentItems.remove(id) else currentItems[id] = item
    }

    /** Marks item, opened from section, read; with no item there is nothing to mark. */
    fun updateReadState(section: Section?, item: FeedItem?) {
        item?.read = true
    }

    var launchFrom: String? = null
        private set

    fun setLaunchFrom(from: String) {
        launchFrom = from
    }

    /** Which home screen the app opens: the carousel of favourites on phones, the tablet's table of contents otherwise. */
    enum class RootScreenStyle { HOME_CAROUSEL, TABLET_TOC }

    val rootScreenStyle: RootScreenStyle get() = if (isTablet) RootScreenStyle.TABLET_TOC else RootScreenStyle.HOME_CAROUSEL

    /** Whether the app starts before the user has an account: the first launch lasts until one is signed in. */
    fun isFirstLaunch() = !user.isLoggedIn

    /** Whether the device can show personalised ads; false once the advertising id can't be had. */
    var adsAvailable = true
        private set

    val sectionsAndAccountMessages = MessageBus<SectionsAndAccountEvent, SectionsAndAccountMessage>()

    val messageBus get() = sectionsAndAccountMessages

    private val configServices = HashMap<String, ConfigService>()

    /**
     * The config of a service; a service the config does not list gets a plain entry.
     */
    fun getConfigService(service: String?): ConfigService = configServices[service] ?: ConfigService().apply { id = service }

    /**
     * Whether reading service's sections needs a sign-in to it: true for the services the config
     * lists, other than the app's own.
     */
    fun isLoginRequired(service: String?) = service != "flipboard" && configServices.containsKey(service)

    /** The watched file name; listener hears its current version, if any, and each new one. */
    fun loadConfig(name: String, listener: TemplateLoader.TemplateListener): TemplateLoader = watchedFile(name).apply { addListener(listener) }

    /**
     * The server's text for key in the user's language, or the key itself.
     */
    fun localize(key: String?): String? = key?.let { dynamicStrings?.get(it) ?: it }

    val networkMonitor by lazy(NetworkMonitorFactory(this))

    val flapClient by lazy(FlapClientFactory)

    val service: NetworkService get() = flapClient

    /**
     * Fetches the activity of the items; callback gets the first item's, on the main thread.
     */
    fun getCommentary(itemIds: List<String>, callback: (CommentaryResult.Item) -> Unit) {
        flapClient.api.getActivity(itemIds).subscribeOnIo().observeOnMainThread().subscribe({ result ->
            result?.items?.firstOrNull()?.let(callback)
        }, { log.warn("activity of %s failed: %s", itemIds, it) })
    }

    val flap by lazy { Flap(this) }

    val activityLoader = ActivityLoader()

    /** Plays audio items; the audio player screen shows what it plays. */
    val audioManager by lazy { FLAudioManager(appContext) }

    val usageTracker by lazy { UsageTracker(appContext, networkMonitor.httpClient) }

    private val watchedFileDir = File(appContext.filesDir, "watched")

    val watchedFiles = HashMap<String, TemplateLoader>()

    /**
     * A file the server keeps under its static files; its newest version is fetched when it is
     * first asked for.
     */
    @Synchronized
    fun watchedFile(name: String): TemplateLoader = watchedFiles.getOrPut(name) {
        TemplateLoader(name, { "$flapBaseUrl/v1/static/$name" }, File(watchedFileDir, name)) { networkMonitor.httpClient }.apply { load() }
    }

    /**
     * A file at url, which may be relative to the server's address.
     */
    fun getTemplateLoader(url: String): TemplateLoader {
        return TemplateLoader(url, { HttpUrl.get("$flapBaseUrl/").resolve(url).toString() }, File(watchedFileDir, url.hashCode().toString())) {
            networkMonitor.httpClient
        }
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun postOnMainThread(runnable: Runnable) {
        mainHandler.post(runnable)
    }

    /**
     * Runs action once the core is ready; the core is ready once made.
     */
    fun whenReady(action: () -> Unit) = action()

    fun postDelayed(delayMillis: Long, action: () -> Unit) {
        mainHandler.postDelayed(InvokeRunnable(action), delayMillis)
    }

    /**
     * Wires what the core runs by itself: foreground and network changes, the config's listeners
     * and the watched files the app keeps.
     */
    internal fun start() {
        sharedPreferences.edit().putInt("session_launches", sessionLaunches).apply()
        usageTracker
        ForegroundTracker.observeEvents().subscribe(ActivityEventHandler(this))
        ConfigLoader.updates.observe().subscribe { AdBlocker.updateFromConfig(it) }
        TermsOfUse.listeners.observe().ofType(TermsAcceptance::class.java).subscribe { TermsOfUse.setAccepted(it.accepted) }
        networkMonitor.networkChanges.observe().ofType(NetworkAvailable::class.java).subscribe {
            usageTracker.networkBecameAvailable()
            ReloadAction(this).call(it)
        }
        watchedFile("dynamicStrings.json").addListener(DynamicStringsCallback(this))
        watchedFile("trendingSearches.json").addListener(TrendingSearchesCallback(this))
        watchedFile("services.json").observe().subscribe { file -> Json.fromJson(file.bytes(), ConfigServices::class.java)?.services?.forEach { configServices[it.id] = it } }
        ConfigLoader.loadCurrentConfig()
        OOMTest.chooseTestGroup()
        EmptyObservableTask().execute()
    }

    /** Whether the app only reads: a setting under which it sends no changes of the account. */
    fun isReadOnly() = sharedPreferences.getBoolean("read_only", false)

    /** Whether the user still has to finish setting up the account. */
    var pendingSetup = false

    /** Whether the device runs an Android version the app supports. */
    val compatibilityChecked: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT

    /** A page's address on the server; url may be relative to the server's address. */
    fun prepareUrl(url: String): String = HttpUrl.get("$flapBaseUrl/").resolve(url).toString()

    fun getAnalytics(): FirebaseAnalytics = FirebaseAnalytics.getInstance(appContext)

    fun isLoginInProgress() = flap.isLoginInProgress

    /** Whether signing out is refused: the app only reads, so the account can't change. */
    fun isSignOutBlocked() = isReadOnly()

    /** Asks the user to confirm signing out of the app. */
    fun signOut(activity: Activity) = activity.startActivity(Intent(activity, LogOutActivity::class.java))

    /** Signs the user out of service, here and on the server; the user's events tell of it. */
    fun removeAccount(service: String?) {
        user.resetService(service.orEmpty())
        user.events.publish(User.Message.ACCOUNT_REMOVED)
        flapClient.api.logoutService(service.orEmpty()).subscribeOnIo().subscribe({}, { log.warn("sign-out of %s failed: %s", service, it) })
    }

    /** The user becomes the anonymous one. */
    fun resetUser() = changeUser(User("0"))

    /** The user becomes newUser; the push token moves to it. */
    fun changeUser(newUser: User) {
        val previous = user
        user = newUser
        FcmRegistrar.onUserChanged(newUser, previous.takeIf { it !== newUser })
    }

    /** Opens the app afresh from its start screen, as after a sign-out. */
    fun restart() = appContext.startActivity(Intent(appContext, LaunchActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

    /** Whether the confirm-your-email header shows, as refreshConfirmEmailPrompt last worked it out. */
    val confirmEmailPrompt: BehaviorSubject<Boolean> = BehaviorSubject.create(false)

    /**
     * The confirm-your-email header shows to a user with an account of the app's own, once the
     * config's days have passed since the install, or at once when the delay is bypassed.
     */
    fun refreshConfirmEmailPrompt() {
        val waited = System.currentTimeMillis() - appContext.packageManager.getPackageInfo(appContext.packageName, 0).firstInstallTime
        val due = sharedPreferences.getBoolean("pref_key_bypass_confirm_email_prompt_delay", false)
                || waited >= TimeUnit.DAYS.toMillis(ConfigHolder.getConfig().confirmEmailPromptDelayDays.toLong())
        confirmEmailPrompt.onNext(user.getAccount("flipboard") != null && due)
    }
    /**
     * Changes the profile of the user's own account: name, avatar and bio, keeping username. A
     * reply without success ends in an error.
     */
    fun updateAccountProfile(name: String, imageUrl: String?, bio: String, username: String?): rx.Observable<UserInfo> =
            flapClient.api.updateAccountProfile(name, bio, imageUrl.orEmpty(), username.orEmpty()).subscribeOnIo().map { info ->
                if (!info.success) throw IllegalStateException(info.errormessage)
                info
            }

    /** The user's accounts with services. */
    val socialAccounts: Collection<Account> get() = user.getAccounts()

    /**
     * Takes the accounts of a service sign-in's reply into the user; listener hears the service's
     * section: the one the user follows, else the service's own.
     */
    fun updateAccount(service: String, userInfo: UserInfo, navFrom: String, listener: MessageListener) {
        // Signed out, the service's sign-in created an account: the reply's user is now this one.
        if (!user.isLoggedIn) changeUser(User(userInfo.userid))
        user.setServices(userInfo.myServices, userInfo.myReadLaterServices)
        user.events.publish(User.Message.ACCOUNT_ADDED)
        val section = user.sections.find { service == it.contentService() }
                ?: Section(TocSection("auth/$service").also { it.service = service; it.title = getConfigService(service).getName() })
        listener.onSyncResult(this, section, navFrom)
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://prod.newsreader.example"

        /** Whether this is a Barnes & Noble device, whose store the update prompt opens. */
        val isBnDevice = Build.MANUFACTURER.equals("BarnesAndNoble", ignoreCase = true)

        private var manager: FlipboardManager? = null

        @JvmStatic
        val instance: FlipboardManager
            get() = manager!!

        @JvmStatic
        fun instance() = instance

        val sharedPreferences: SharedPreferences
            get() = instance.sharedPreferences

        @JvmStatic
        @Synchronized
        fun initialize(context: Context) {
            if (manager?.appContext !== context.applicationContext) {
                manager = FlipboardManager(context.applicationContext)
            }
        }

        /** Whether a default section is left out: the user follows it already. */
        @JvmStatic
        fun shouldSkipSection(remoteId: String?) = instance.user.findSectionByRemoteId(remoteId) != null

        /** Forgets where the signed-in user was in the app's first steps. */
        @JvmStatic
        fun clearLoginState() = clearOnboardingState()

        /** Whether setup is pending follows whether the user has an account. */
        @JvmStatic
        fun updateAccountState() {
            instance.pendingSetup = !instance.user.isSignedIn
        }

        @JvmStatic
        fun runOnBackground(action: () -> Unit) {
            Schedulers.io().createWorker().schedule { action() }
        }

        @JvmStatic
        fun postDelayed(delayMillis: Long, runnable: Runnable) {
            instance.mainHandler.postDelayed(runnable, delayMillis)
        }

        /**
         * Fetches the newest version of every watched file.
         */
        @JvmStatic
        fun reload(manager: FlipboardManager) {
            manager.watchedFiles.values.forEach { it.load() }
        }

        @JvmStatic
        fun onStarted(manager: FlipboardManager, pageKey: String) {
            manager.crashInfo.lastEnteredScreen = pageKey
            manager.networkMonitor.onForeground()
            runOnBackground { AdvertisingIdTask(manager, pageKey).run() }
        }

        @JvmStatic
        fun onStopped(manager: FlipboardManager, pageKey: String) {
            manager.networkMonitor.onBackground()
            ClearActivityTask(manager).run()
        }

        @JvmStatic
        fun markAdsUnavailable(manager: FlipboardManager) {
            manager.adsAvailable = false
        }
    }
}

/** The app's settings. */
val prefs: SharedPreferences get() = FlipboardManager.instance.sharedPreferences

fun MessageBus<FlipboardManager.SectionsAndAccountEvent, FlipboardManager.SectionsAndAccountMessage>.post(
        message: FlipboardManager.SectionsAndAccountMessage, arg: Any?) = publish(FlipboardManager.SectionsAndAccountEvent(message, arg))
