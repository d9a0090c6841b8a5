package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.preference.PreferenceManager
import flipboard.io.NetworkMonitor
import flipboard.model.ConfigEdition
import flipboard.model.ConfigService
import flipboard.model.CrashInfo
import flipboard.usage.UsageTracker
import flipboard.util.Log
import flipboard.util.TouchTracker
import java.util.Locale
import java.util.UUID

/**
 * The app's core, made once by initialize: context, preferences, the current user, the network
 * and usage upload.
 */
class FlipboardManager private constructor(val appContext: Context) {
    val context: Context get() = appContext

    @JvmField
    val resources: Resources = appContext.resources

    @JvmField
    val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)

    val preferences: SharedPreferences get() = sharedPreferences

    fun getSharedPreferences() = sharedPreferences

    /** This install's id, made on the first start. */
    val udid: String = sharedPreferences.getString("udid", null)
            ?: UUID.randomUUID().toString().also { sharedPreferences.edit().putString("udid", it).apply() }

    @JvmField
    val abTestSeed = udid

    /** The server's address; a setting, so that a run can point the app at another server. */
    val flapBaseUrl: String get() = sharedPreferences.getString("server_baseurl", null) ?: DEFAULT_BASE_URL

    @JvmField
    var user = User("0")

    fun getUser() = user

    fun currentUser() = user

    @JvmField
    val crashInfo = CrashInfo()

    @JvmField
    var currentEdition = ConfigEdition().apply {
        displayName = Locale.getDefault().displayName
        locale = Locale.getDefault().toString()
    }

    var currentTouch: TouchTracker? = null

    var dynamicStrings: MutableMap<String, String>? = null

    var launchFrom: String? = null
        private set

    fun setLaunchFrom(from: String) {
        launchFrom = from
    }

    private val configServices = HashMap<String, ConfigService>()

    /**
     * The config of a service; a service the config does not list gets a plain entry.
     */
    fun getConfigService(service: String): ConfigService = configServices[service] ?: ConfigService().apply { id = service }

    /**
     * The server's text for key in the user's language, or the key itself.
     */
    fun localize(key: String?): String? = key?.let { dynamicStrings?.get(it) ?: it }

    val networkMonitor = NetworkMonitor(sharedPreferences, { Log.get("network").debug(it) }, { false },
            emptyList(), emptyList(), appContext)

    val usageTracker = UsageTracker(appContext, networkMonitor.httpClient)

    companion object {
        const val DEFAULT_BASE_URL = "https://prod.newsreader.example"

        private var manager: FlipboardManager? = null

        @JvmStatic
        val instance: FlipboardManager
            get() = manager!!

        @JvmStatic
        fun instance() = instance

        @JvmStatic
        @Synchronized
        fun initialize(context: Context) {
            if (manager?.appContext !== context.applicationContext) {
                manager = FlipboardManager(context.applicationContext)
            }
        }
    }
}
