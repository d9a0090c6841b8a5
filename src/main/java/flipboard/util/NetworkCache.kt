/*
 * Fetches URLs through an OkHttp client that has a 32 MiB disk cache, and hands back bytes, media
 * types or response bodies, either directly or as Rx Observables that run on the IO scheduler. The
 * cached client and its cache are built lazily on first use, from the manager's HTTP client plus
 * two interceptors. resolveCacheDir picks the directory: external storage unless it is unavailable
 * or the user chose internal. The variants ending in "With" accept any client, while the shorter
 * forms use the cached one. I/O errors are printed and turned into null or false instead of being
 * thrown.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.MapUtils
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.functions.Func1
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Cached network transport for downloaded files.
 *
 *
 * OkHttp manages the cache and its HTTP headers, once the disk size limit is reached stale entries will be evicted.
 */
object NetworkCache {

    /**
     * Holds 1024 × 1024 × 32 = 33,554,432 bytes. The directory is resolved on first access, and
     * that step also reports the unused location.
     */
    private val downloadCache: Cache by lazy {
        val tempCacheDir = resolveCacheDir(FlipboardManager.instance.appContext, "download-cache")
        Cache(tempCacheDir, 1024L * 1024 * 32)
    }

    /**
     * newBuilder copies the base client's settings without changing that client, so only this copy
     * gets the cache. DownloadInterceptor is added before RequestCopyInterceptor, and both go into
     * the same application interceptor list.
     */
    private val clientWithCache: OkHttpClient by lazy {
        val builder = FlipboardManager.instance.networkMonitor.httpClient.newBuilder()
        builder.interceptors().add(DownloadInterceptor())
        builder.addInterceptor(RequestCopyInterceptor)
        builder.cache(downloadCache)
        builder.build()
    }

    fun resolveCacheDir(context: Context, cacheDirName: String): File {
        // Defaults to "external" when the preference is unset.
        val userChoice = AppPreferences.getPreferences().getString("cache_location", "external")

        val internalCacheDir = context.getDir(cacheDirName, Context.MODE_PRIVATE)
        var externalCacheDir = context.getExternalFilesDir(cacheDirName)
        // A missing or unreadable external directory counts as unavailable, which forces the
        // internal one.
        if (externalCacheDir == null || !externalCacheDir.canRead()) {
            // No external storage available
            externalCacheDir = null
        }

        var otherLocation: File? = null
        val cacheDir: File
        // For example, with a readable external directory and the choice "external", the cache
        // goes external and internal is reported as the other location. With the choice
        // "internal", or with no external directory, the cache goes internal and the external one,
        // possibly null, is reported.
        if (externalCacheDir == null || userChoice == "internal") {
            otherLocation = externalCacheDir
            cacheDir = internalCacheDir
        } else {
            otherLocation = internalCacheDir
            cacheDir = externalCacheDir
        }

        // Hand over the location that is not in use, which may be null
        FlipboardManager.instance.whenReady { MapUtils.setCacheLocation(otherLocation) }

        return cacheDir
    }

    private object RequestCopyInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url().toString()
            // Rebuilds the request from the string form of its URL, keeps every other field, and
            // passes it on.
            val newRequest = request.newBuilder().url(url).build()
            return chain.proceed(newRequest)
        }
    }

    fun observeBytes(url: String): Observable<Pair<ByteArray, String>> {
        // Starts from the URL on the IO scheduler and fetches it through the cached client.
        return Observable.just(url)
                .subscribeOnIo()
                .flatMap(UrlBytesMapper)
    }

    private object UrlBytesMapper : Func1<String, Observable<Pair<ByteArray, String>>> {
        override fun call(url: String): Observable<Pair<ByteArray, String>> {
            return observeBytesWith(url, clientWithCache)
        }
    }

    /**
     * Observable which fetches the given URL and yields the content bytes and their content type.
     *
     * This is suitable for small content like JSON or small images.
     */
    fun observeBytesWith(url: String, client: OkHttpClient): Observable<Pair<ByteArray, String>> {
        // fetch returns null on an HTTP failure, a missing body or an IOException. The !! turns
        // that null into a NullPointerException, which the Observable delivers as onError.
        return Observable.just(url).subscribeOnIo()
                .map { fetch(it, client)!! }
    }

    /**
     * A non-success response is closed and yields null. A success reads the whole body into memory
     * and pairs it with the content type as a string.
     */
    private fun fetch(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        val request = Request.Builder().url(url).build()

        try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            if (!response.isSuccessful) {
                response.close()
                return null
            }
            val body = response.body()
            if (body != null) {
                val bytes = body.bytes()
                val contentType = body.contentType().toString()
                body.close()
                return Pair(bytes, contentType)
            }
            return null
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }

    fun fetchBytes(url: String): Pair<ByteArray, MediaType?>? {
        return fetchBytesWith(url, clientWithCache)
    }

    fun fetchBytesWith(url: String, client: OkHttpClient): Pair<ByteArray, MediaType?>? {

        // With FORCE_CACHE, OkHttp answers only from the cache, and an uncached URL gets a 504
        // response without any network call.
        val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()

        try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            val body = response.body() ?: return null
            val bytes = body.bytes()
            body.close()
            // An empty body yields null, the same as a failure.
            if (bytes != null && bytes.size != 0) {
                return Pair(bytes, body.contentType())
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return null
    }

    fun isReachable(url: String, client: OkHttpClient): Boolean {

        // Because of FORCE_CACHE, true means a successful response was served from the cache; this
        // does not probe the network.
        val request = Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build()

        try {
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            response.close()
            return response.isSuccessful
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return false
    }

    fun downloadAndCount(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        // Each successful fetch adds 1 to count and adds the body length to byteCount. onError is
        // not overridden here.
        observeBytes(url).subscribe(object : SubscriberAdapter<Pair<ByteArray, String>>() {
            override fun onNext(bytesMediaType: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(bytesMediaType.first!!.size.toLong())
            }
        })
    }

    /**
     * Observable which fetches the given URL and yields an `okhttp3.ResponseBody` containing the content.
     */
    fun observeResponse(url: String, client: OkHttpClient): Observable<okhttp3.ResponseBody?> {
        // The body is returned for any response status, unclosed, so the subscriber owns closing
        // it. Null means an IOException occurred.
        return Observable.just(url).subscribeOnIo().map(object : Func1<Any, okhttp3.ResponseBody?> {
            override fun call(o: Any): okhttp3.ResponseBody? {
                return fetchBody(o as String?, client)
            }
        })
    }

    private fun fetchBody(url: String?, client: OkHttpClient): okhttp3.ResponseBody? {
        val request = Request.Builder().url(url).build()
        try {
            return FirebasePerfOkHttpClient.execute(client.newCall(request)).body()
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }

    fun clearCache() {
        // Removes every entry, and builds the cache first if it had not been used yet.
        downloadCache.evictAll()
    }
}
