/*
 * Tracks whether the app may use the network and builds the shared OkHttp client around that
 * state. A connectivity broadcast receiver, onForeground and onBackground all feed updateState.
 * updateState stores the enabled, background and connected flags and publishes NetworkAvailable or
 * NetworkUnavailable on networkChanges only when a flag changes; changing the mobile data setting
 * publishes as well. The client's first interceptor reads the same flags and answers with a local
 * 503 while the app is backgrounded and paused, unless background requests counted by
 * RequestCounter are in flight.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.ForegroundTracker
import flipboard.toolbox.events.EventBus
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import rx.Observable
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

class NetworkMonitor(
    private val preferences: SharedPreferences,
    internal val logger: (String) -> Unit,
    private val networkingPausedChecker: () -> Boolean,
    interceptors: List<Interceptor>,
    networkInterceptors: List<Interceptor>,
    context: Context
) {
    /**
     * Holds whether Wi-Fi is connected: the receiver passes wifiConnected here and passes "any
     * active network" as enabled.
     */
    private var connected: Boolean = false
    @JvmField
    var enabled: Boolean = true

    @JvmField
    val networkChanges = EventBus<NetworkEvent>()

    /**
     * Persists the value and publishes a new event only when it actually changes; null removes the
     * preference key. Other code compares it with "disabled" and "ondemand".
     */
    var mobileDataSetting: String? = null
        set(value) {
            if (field != value) {
                field = value
                if (value == null) {
                    preferences.edit().remove("mobile_data").apply()
                } else {
                    preferences.edit().putString("mobile_data", value).apply()
                }
                networkChanges.publish(when {
                    isNetworkUsable -> NetworkAvailable(isWifi = isWifiConnected)
                    else -> NetworkUnavailable()
                })
            }
        }

    @JvmField
    var metered = false

    /**
     * Number of background requests currently subscribed, maintained by RequestCounter; any count
     * above zero lets requests through the pause interceptor.
     */
    @JvmField
    var backgroundRequests = AtomicInteger()
    /**
     * Starts from whether any activity is started when the monitor is built; after that, only
     * updateState changes it.
     */
    @JvmField
    var inBackground = !ForegroundTracker.isAnyActivityStarted()

    private val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    private val random = Random()
    private val jobIdAlphabet = "abcdefghijklmnopqrstuvwxyz0123456789"

    /**
     * Example: on mobile data (connected false) with the setting "disabled" this is false; on
     * Wi-Fi the setting is ignored.
     */
    val isNetworkEnabled: Boolean
        get() = enabled && (connected || mobileDataSetting != "disabled")

    val isWifiConnected: Boolean
        get() = enabled && connected

    val isNetworkUsable: Boolean
        get() = isNetworkEnabled && !inBackground

    /**
     * Unlike isNetworkEnabled, this also treats "ondemand" as restricting; "ondemand_video_only"
     * does not restrict.
     */
    val isMobileDataRestricted: Boolean
        get() = !isWifiConnected && (mobileDataSetting == "ondemand" || mobileDataSetting == "disabled")

    @JvmField
    val httpClient: OkHttpClient

    init {
        // Assigns through the setter: because the field starts as null, the value is written back
        // and an initial event is published. networkChanges is declared above, so it already
        // exists at this point.
        mobileDataSetting = preferences.getString("mobile_data", "ondemand_video_only")

        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.cookieJar(SiteCookieJar())
        // Inserted at index 0 so the pause check runs before any caller-supplied interceptor.
        clientBuilder.interceptors().add(0, Interceptor { chain ->
            val requestCount = backgroundRequests.get()
            val originalRequest = chain.request()
            if (inBackground && networkingPausedChecker()) {
                logger("Background request count is $requestCount (${originalRequest.url()})")
                // Pausing needs the background flag, the paused checker and a count of zero; while
                // at least one background request is in flight, every request still goes out.
                if (inBackground && requestCount <= 0) {
                    // Answer locally instead of going to the network while paused in the background.
                    return@Interceptor Response.Builder().apply {
                        // Response.Builder needs the request, protocol, code and message, so all
                        // of them are set before build().
                        code(503)
                        protocol(Protocol.HTTP_2)
                        message("Our network is paused")
                        val pausedBody = ResponseBody.create(null, "Our network is paused")
                        body(pausedBody)
                        request(chain.request())
                    }.build()
                }
            }
            chain.proceed(originalRequest)
        })

        // Caller interceptors run after the pause check; network interceptors run only for
        // requests that reach the network.
        clientBuilder.interceptors().addAll(interceptors)
        clientBuilder.networkInterceptors().addAll(networkInterceptors)

        httpClient = clientBuilder.build()

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    var connectivityManager: ConnectivityManager? = null
                    try {
                        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (connectivityManager != null) {
                        // The metered flag is stored directly and does not publish an event by
                        // itself.
                        metered = connectivityManager.isActiveNetworkMetered
                        val activeNetwork = connectivityManager.activeNetworkInfo
                        val wifiConnected = activeNetwork != null && activeNetwork.type == ConnectivityManager.TYPE_WIFI
                        // Any active network maps to enabled and only Wi-Fi maps to connected; the
                        // background flag passes through unchanged.
                        updateState(activeNetwork != null, inBackground, wifiConnected)
                    } else {
                        // If the connectivity service cannot be obtained, networking is assumed
                        // enabled but not on Wi-Fi.
                        updateState(true, inBackground, false)
                    }
                }
            }
        }, filter)
    }

    val networkType: String
        get() = when {
            !isNetworkEnabled -> "none"
            isWifiConnected -> "wifi"
            else -> when (telephonyManager.networkType) {
                TelephonyManager.NETWORK_TYPE_1xRTT -> "1xRTT"
                TelephonyManager.NETWORK_TYPE_CDMA -> "cdma"
                TelephonyManager.NETWORK_TYPE_EDGE -> "edge"
                TelephonyManager.NETWORK_TYPE_EHRPD -> "ehrpd"
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> "evdo_0"
                TelephonyManager.NETWORK_TYPE_EVDO_A -> "evdo_a"
                TelephonyManager.NETWORK_TYPE_EVDO_B -> "evdo_b"
                TelephonyManager.NETWORK_TYPE_GPRS -> "gprs"
                TelephonyManager.NETWORK_TYPE_HSDPA -> "hsdpa"
                TelephonyManager.NETWORK_TYPE_HSPA -> "hspa"
                TelephonyManager.NETWORK_TYPE_HSPAP -> "hspap"
                TelephonyManager.NETWORK_TYPE_HSUPA -> "hsupa"
                TelephonyManager.NETWORK_TYPE_IDEN -> "iden"
                TelephonyManager.NETWORK_TYPE_LTE -> "lte"
                TelephonyManager.NETWORK_TYPE_UMTS -> "umts"
                else -> "unknown"
            }
        }

    fun onForeground() {
        // Keeps enabled and connected as they are and only clears the background flag, so an event
        // fires only if that flag was set.
        updateState(enabled, false, connected)
    }

    fun onBackground() {
        // Only sets the background flag; this makes isNetworkUsable false, so a change publishes
        // NetworkUnavailable.
        updateState(enabled, true, connected)
    }

    @Synchronized
    fun updateState(enabled: Boolean, background: Boolean, connected: Boolean) {
        if (this.enabled != enabled ||
                this.inBackground != background ||
                this.connected != connected) {
            this.enabled = enabled
            this.inBackground = background
            this.connected = connected
            networkChanges.publish(when {
                isNetworkUsable -> NetworkAvailable(isWifi = isWifiConnected)
                else -> NetworkUnavailable()
            })
        }
    }

    fun logWebRequest(url: String) {
        // Requests to the beacon address prefix are not logged.
        if (url.startsWith("https://beacon.newsreader.example/")) {
            return
        }
        logger("web request: $url")
    }

    @Throws(IOException::class)
    fun openResponseStream(response: Response?): InputStream {
        // Only prints a warning on the main thread; the stream is still opened.
        if (ActivityUtils.isMainThread()) {
            IOException("warning: opening connection on UI thread").printStackTrace()
        }
        if (response == null) {
            throw IOException("null response")
        }
        val entity = response.body() ?: throw IOException("null response entity")

        logger("request input " + response.request().url())
        var input: InputStream = entity.byteStream()

        // With no Content-Encoding header the raw body stream is returned. "gzip" is matched
        // before "deflate", and any other value, including "identity", throws.
        val encoding = response.header("Content-Encoding") ?: return input
        if (encoding.contains("gzip")) {
            input = GZIPInputStream(input)
        } else if (encoding.contains("deflate")) {
            input = InflaterInputStream(input)
        } else {
            throw IOException("unknown content encoding: " + encoding)
        }
        return input
    }

    @Synchronized
    fun generateJobId(): String {
        // "a-" followed by eight random characters from the alphabet.
        val jobId = StringBuilder(10)
        jobId.append("a-")
        (0..7).forEach {
            // With 36 choices per character there are 36^8 possible IDs; uniqueness is not
            // checked.
            jobId.append(jobIdAlphabet[random.nextInt(jobIdAlphabet.length)])
        }
        return jobId.toString()
    }

    fun <T> backgroundRequestTransformer(requestType: String) : Observable.Transformer<T, T> {
        // Wraps a request Observable so that backgroundRequests rises on subscribe and falls on
        // unsubscribe, which lets the request pass the pause interceptor. The cast is needed
        // because RequestCounter is typed on Any.
        @Suppress("UNCHECKED_CAST")
        return RequestCounter(this, requestType) as Observable.Transformer<T, T>
    }

    companion object {
        @JvmStatic
        fun getJobIdHeader(response: Response?): String? {
            // Null when either the response or the header is missing.
            return response?.header("FL-JOB-ID")
        }

        @JvmStatic
        fun createHeadersBuilder() = Request.Builder().apply {
            // Because Accept-Encoding is set explicitly, OkHttp leaves bodies compressed, so
            // openResponseStream has to decode them.
            header("Accept-Encoding", "gzip, deflate")
        }
    }
}
