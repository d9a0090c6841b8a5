/*
 * Supplies UsageManager with what its uploads need: the app version, user and device ids, network
 * state, edition locale and running experiments, each read fresh from FlipboardManager or the
 * package manager on every access. It also writes events with the app's Json helper and reads
 * cached events back with Gson. Constructing a tracker registers it as the companion's instance
 * and as UsageEvent.usageManager, which is what lets UsageEvent.submit start sending.
 */
package flipboard.usage

import android.content.Context
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import flipboard.abtest.AbTestTracker
import flipboard.iterators.Json
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import okhttp3.OkHttpClient
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

/**
 * The app's usage uploader: events go to the server's usage address, stamped with this install's
 * ids and the A/B groups it is in.
 */
class UsageTracker(private val context: Context, httpClient: OkHttpClient) : UsageManager(context, httpClient) {

    /**
     * A later construction replaces both references, so the last tracker built receives every
     * submitted event.
     */
    init {
        instance = this
        UsageEvent.usageManager = this
    }

    override val version: String
        get() = context.packageManager.getPackageInfo(context.packageName, 0).let {
            // A missing versionName becomes an empty string before it is formatted.
            constructAppVersionString(it.versionName ?: "", it.versionCode, false, false)
        }

    override val productType = UsageEvent.ProductType.flipboard

    override val usageUrl: String
        get() = FlipboardManager.instance.flapBaseUrl + "/v1/usage"

    /**
     * A user id that does not parse as a number is reported as 0.
     */
    override val userId: Long
        get() = FlipboardManager.instance.user.userId.toLongOrNull() ?: 0L

    override val udid: String?
        get() = FlipboardManager.instance.udid

    override val network: String?
        get() = FlipboardManager.instance.networkMonitor.networkType

    override val contentGuideEdition: String?
        get() = FlipboardManager.instance.currentEdition.locale

    override val runningExperiments: String?
        get() = AbTestTracker.getRunningExperimentsList()

    override val isNetworkAvailable: Boolean
        get() = FlipboardManager.instance.networkMonitor.isNetworkUsable

    /** Notes the page the user is on, for the crash reports. */
    fun trackPageStart(page: String) {
        FlipboardManager.instance.crashInfo.lastEnteredScreen = page
    }

    fun submitEvents(events: List<UsageEvent>) {
        events.forEach { it.submit() }
    }

    override fun serialize(obj: Any): String = Json.toJson(obj)

    override fun serialize(obj: Any, stream: OutputStream) = Json.toJson(obj, stream)

    /**
     * The cache holds events written one after another, a batch a line.
     */
    override fun readValues(stream: InputStream): List<UsageEvent> {
        val reader = JsonReader(InputStreamReader(stream)).apply { isLenient = true }
        val events = ArrayList<UsageEvent>()
        // Lenient mode lets one reader take several top-level JSON values in a row, and the loop
        // reads until the stream ends. An empty stream gives an empty list.
        while (reader.peek() != JsonToken.END_DOCUMENT) {
            events.add(Json.getGson().fromJson(reader, UsageEvent::class.java))
        }
        return events
    }

    companion object {
        lateinit var instance: UsageTracker
    }
}
