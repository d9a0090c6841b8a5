/*
 * Sends ad queries, clicks, impressions and metrics to an ad server through Retrofit services
 * built over the app's shared OkHttp client. Each call picks a briefing or a Flipboard service;
 * both add the device interceptor, then their own data-provider interceptor, then the
 * network-tracking interceptor, so every ad request carries locale, device, udid, OS and
 * advertising-id parameters plus a user id and version. The advertising id and limit-tracking flag
 * are cached in this object's shared state, filled by the device interceptor on first use.
 * Optional override functions can replace the network results. A separate cached client and
 * fetcher load brand-safety keys.
 */
package flipboard.service

import android.content.Context
import android.os.Build
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.abtest.AbTestTracker
import flipboard.activities.getAdServerBaseUrlDefault
import flipboard.app.R
import flipboard.iterators.Json
import flipboard.model.BrandSafetyKeys
import flipboard.model.FlintObject
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.NetworkUtil
import flipboard.util.AccountErrorHelper
import flipboard.util.Log
import flipboard.util.VideoUtil
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import rx.Observable
import rx.functions.Func1
import java.io.IOException
import java.util.Locale
import java.util.UUID

object AdNetworkManager {
    @Volatile
    var advertisingId: String? = null
    /**
     * Read and written only in the device interceptor, which sets it together with advertisingId
     * from the same lookup result.
     */
    var limitAdTracking: Boolean = false
    /**
     * Counts only lookups that threw; a lookup that returns null info does not count, so it is
     * tried again on the next request.
     */
    var advertisingIdAttempts = 0
    var userIdProvider: (() -> String)? = null
    var appVersionProvider: (() -> String)? = null

    /**
     * When set and returning a non-null observable, these replace the server result in queryAd,
     * adImpression and adClick; a null return falls through to the real request.
     */
    var adQueryOverride: (() -> Observable<FlintObject>?)? = null
    var adImpressionOverride: ((String, String) -> Observable<FlintObject>?)? = null
    var adClickOverride: ((String) -> Observable<FlintObject>?)? = null

    val deviceInfoInterceptor: Interceptor = object : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
            val urlBuilder = chain.request().url().newBuilder()
            urlBuilder.addQueryParameter("locale", Locale.getDefault().toString())
            urlBuilder.addQueryParameter("device", FlipboardManager.instance.deviceInfo.device)
            urlBuilder.addQueryParameter("model", FlipboardManager.instance.deviceInfo.model)
            urlBuilder.addQueryParameter("udid", FlipboardManager.instance.udid)
            urlBuilder.addQueryParameter("os_version", "${Build.VERSION.RELEASE}/${Build.VERSION.SDK_INT}")


            // The preference wins; the resource boolean only supplies its default when the
            // preference was never stored.
            if (FlipboardManager.instance.sharedPreferences.getBoolean("disable_ad_budgeting", FlipboardManager.instance.resources.getBoolean(R.bool.pref_disable_ad_budgeting_default))) {
                urlBuilder.addQueryParameter("disable_budgeting", "true")
            }
            // The lookup runs on the request thread inside the interceptor, so it happens lazily
            // on the first ad request and stops after three thrown failures while the id is still
            // null.
            if (advertisingId == null && advertisingIdAttempts < 3) {
                try {
                    val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.context)
                    if (adInfo != null) {
                        limitAdTracking = adInfo.isLimitAdTrackingEnabled
                        advertisingId = adInfo.id
                    }
                } catch (e: Exception) {
                    Log.mainLog.warnThrowable(e)
                    advertisingIdAttempts++
                }

            }
            // The local copy pins one value of the volatile property, so the null check and the
            // uses below see the same id.
            val advertisingId = advertisingId
            if (advertisingId != null) {
                // With limit tracking on, the real id is withheld and a constant UUID string is
                // sent in its place, still with the limit_ad_tracking flag.
                if (!limitAdTracking) {
                    urlBuilder.addQueryParameter("advertising_id", advertisingId)
                } else {
                    urlBuilder.addQueryParameter("advertising_id", UUID(0, 0).toString())
                }
                urlBuilder.addQueryParameter("limit_ad_tracking", limitAdTracking.toString())
            }

            // The new request keeps the original method, headers and body; only the URL and the
            // User-Agent header change.
            val requestBuilder = chain.request().newBuilder().url(urlBuilder.build())
            val userAgent = ActivityUtils.getUserAgentPair(FlipboardManager.instance.appContext).first
            if (userAgent != null) {
                requestBuilder.header("User-Agent", AccountErrorHelper.formatUserAgent(userAgent))
            }
            return chain.proceed(requestBuilder.build())
        }
    }

    val networkTrackingInterceptor: Interceptor = Interceptor { chain ->
        val request = chain.request()
        FlipboardManager.instance.networkTracker.trackNetworkUrl(request.url().toString())
        chain.proceed(request)
    }

    /**
     * Built once on first access and shared by every briefing service, since the providers are
     * read on each intercept call.
     */
    val BRIEFING_DATA_PROVIDER: Interceptor by lazy(object : () -> Interceptor {
        override fun invoke(): Interceptor = object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val url = chain.request().url().newBuilder()
                url.addQueryParameter("isFlipboardInstalled", "true")
                // Each parameter is added only when its provider is set.
                userIdProvider?.invoke()?.let {
                    url.addQueryParameter("user_id", it)
                }
                url.addQueryParameter("ver", "0.73")
                appVersionProvider?.invoke()?.let {
                    url.addQueryParameter("app_version", it)
                }
                url.addQueryParameter("user_id_type", "flipboard_briefing_access_token")
                return chain.proceed(chain.request().newBuilder().url(url.build()).build())
            }
        }
    })

    val FLIPBOARD_DATA_PROVIDER: Interceptor by lazy(object : () -> Interceptor {
        override fun invoke(): Interceptor = object : Interceptor {
            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                val url = chain.request().url().newBuilder()
                url.addQueryParameter("user_id", FlipboardManager.instance.user.userId)
                url.addQueryParameter("ver", FlipboardManager.instance.deviceInfo.version)
                return chain.proceed(chain.request().newBuilder().url(url.build()).build())
            }
        }
    })

    /**
     * Built for each request, so that the ad server base URL preference and the app's server
     * address in force are used.
     */
    private val briefingClient: FlintNetwork get() = (object : () -> FlintNetwork {
        override fun invoke(): FlintNetwork {
            // newBuilder starts from the shared client's settings, so adding interceptors here
            // does not change that client.
            val client = FlipboardManager.instance.networkMonitor.httpClient.newBuilder()
            val interceptors = client.interceptors()
            interceptors.add(deviceInfoInterceptor)
            interceptors.add(BRIEFING_DATA_PROVIDER)
            // OkHttp runs application interceptors in list order, so the tracker sees the URL
            // after the device and data-provider parameters were added.
            interceptors.add(networkTrackingInterceptor)

            val builder = createRetrofitBuilder(client.build())
            return builder.build().create(FlintNetwork::class.java)
        }
    })()

    private val flipboardClient: FlintNetwork get() = (object : () -> FlintNetwork {
        override fun invoke(): FlintNetwork {
            val client = FlipboardManager.instance.networkMonitor.httpClient.newBuilder()
            val interceptors = client.interceptors()
            interceptors.add(deviceInfoInterceptor)
            interceptors.add(FLIPBOARD_DATA_PROVIDER)
            interceptors.add(networkTrackingInterceptor)

            val builder = createRetrofitBuilder(client.build())
            return builder.build().create(FlintNetwork::class.java)
        }
    })()

    fun queryAd(sectionId: String, fromSectionId: String?, selectedSectionIds: List<String>?,
                barIndex: Int, itemId: String?, dynamicAdTrackingResult: String?, itemDisplayTime: Long?,
                itemDisplayPosition: Int?, authType: String?, ref: String?, briefing: Boolean?): Observable<FlintObject> {
        val adStringOverride = FlipboardManager.instance.sharedPreferences.getString("ad_override", null)
        val orderOverride = FlipboardManager.instance.sharedPreferences.getString("order_override", null)
        // Each flag is either true or null, never false.
        val optimizedShare = if (FLAdManager.isOptimizedShareEnabled()) true else null
        val autoplayPref = if (!VideoUtil.isAutoplayEnabled) "never" else null
        val enableDfpTestWaterfall = if (FlipboardManager.instance.sharedPreferences.getBoolean("enable_dfp_test_waterfall", false)) true else null
        val networkInfo = NetworkUtil.getActiveNetworkInfo(FlipboardManager.instance.appContext)
        // Wi-Fi is checked first; any other active network that is not mobile, or no network, is
        // reported as "none".
        val network = if (NetworkUtil.isWifi(networkInfo)) "wifi" else if (NetworkUtil.isMobile(networkInfo)) "mobile" else "none"
        // The subtype is sent only on mobile networks; every other case sends 0.
        val mobileSubtype = if ("mobile" == network) networkInfo!!.subtype else 0

        // The impression override is only fired when all three tracking values are present, and
        // its returned observable is ignored here.
        if (itemId != null && dynamicAdTrackingResult != null && itemDisplayTime != null) {
            adImpressionOverride?.invoke(itemId, dynamicAdTrackingResult)
        }
        adQueryOverride?.invoke()?.also {
            return it
        }
        // A null briefing flag counts as false and selects the Flipboard service.
        return getClient(briefing == true).adQuery(sectionId, fromSectionId, selectedSectionIds, barIndex,
                adStringOverride, orderOverride, itemId, dynamicAdTrackingResult,
                itemDisplayTime, itemDisplayPosition, authType, network, mobileSubtype, ref,
                optimizedShare, briefing, autoplayPref, AbTestTracker.getRunningExperimentsList(), enableDfpTestWaterfall)
    }

    /**
     * A non-null override result is returned without contacting the server.
     */
    fun adClick(value: String, itemDisplayTime: Long, briefing: Boolean): Observable<FlintObject> {
        adClickOverride?.invoke(value)?.also {
            return it
        }
        return getClient(briefing).adClick(value, itemDisplayTime, AbTestTracker.getRunningExperimentsList())
    }

    fun adImpression(value: String, event: String, itemDisplayTime: Long, briefing: Boolean): Observable<FlintObject> {
        adImpressionOverride?.invoke(value, event)?.also {
            return it
        }
        return getClient(briefing).adImpression(value, event, itemDisplayTime, AbTestTracker.getRunningExperimentsList())
    }

    /**
     * No override applies to metrics; they always go to the selected service.
     */
    fun adMetric(metric: String, errorId: Long, itemDisplayTime: Long, videoDuration: Int?, videoPosition: Int?,
                  eventEndTimeOffset: Int?, briefing: Boolean): Observable<FlintObject> {
        return getClient(briefing).adMetric(metric, errorId, itemDisplayTime, videoDuration, videoPosition, eventEndTimeOffset, AbTestTracker.getRunningExperimentsList())
    }

    /**
     * Each call reads a getter that builds a new Retrofit service, so preference changes apply to
     * the next request.
     */
    private fun getClient(briefing: Boolean): FlintNetwork {
        return if (briefing) briefingClient else flipboardClient
    }

    /**
     * The base URL is read from preferences on every call, falling back to the app default.
     */
    fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
        var adServerBaseUrl = FlipboardManager.instance.sharedPreferences.getString("adserver_baseurl", getAdServerBaseUrlDefault())
        if (!adServerBaseUrl.endsWith("/")) {
            adServerBaseUrl = "$adServerBaseUrl/"
        }
        builder.baseUrl(adServerBaseUrl)
        builder.addConverterFactory(GsonConverterFactory.create(Json.getGson()))
        return builder
    }

    /**
     * Created once on first access and reused; it shares the base client's settings but adds its
     * own disk cache.
     */
    val brandSafetyClient: OkHttpClient by lazy(object : () -> OkHttpClient {
        override fun invoke(): OkHttpClient {
            val builder = FlipboardManager.instance.networkMonitor.httpClient.newBuilder()
            val cacheDir = FlipboardManager.instance.appContext.getDir("brand-safety-cache", Context.MODE_PRIVATE)
            // The cache is capped at 10 × 1024 × 1024 = 10,485,760 bytes, kept in the app-private
            // "brand-safety-cache" directory.
            builder.cache(Cache(cacheDir, 10L * 1024 * 1024))
            return builder.build()
        }
    })

    /**
     * Lets an Rx chain map a prepared Call to parsed keys.
     */
    object BrandSafetyKeysFetcher : Func1<Call, BrandSafetyKeys?> {
        override fun call(call: Call): BrandSafetyKeys? = fetchBrandSafetyKeys(call)

        // execute blocks until the response arrives, so this must run on a background thread; use
        // closes the response once the body is parsed.
        private fun fetchBrandSafetyKeys(call: Call): BrandSafetyKeys? = FirebasePerfOkHttpClient.execute(call).use { response ->
            Json.fromJson(response.body()?.byteStream(), BrandSafetyKeys::class.java)
        }
    }
}
