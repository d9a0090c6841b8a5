/*
 * Collects usage events and uploads them in batches. Events from submit are buffered until a
 * second passes with no new one, then serialized, URL-encoded, deflated and posted. Batches that
 * fail, get a non-success status or find no network are appended to a local file, which
 * networkBecameAvailable reads back, deletes and uploads as one batch. Subclasses supply the
 * version, serializers and URL.
 */
package flipboard.toolbox.usage

import android.content.Context
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.toolbox.deflate
import flipboard.toolbox.encode
import flipboard.toolbox.events.SubscriberAdapter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import rx.Observable
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subjects.SerializedSubject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

abstract class UsageManager protected constructor(
        context: Context,
        private val httpClient: OkHttpClient,
        private val sendToFirebase: (UsageEvent) -> Unit = {}) {
    // addToCache appends to this file and drainedCachedEvents reads and deletes it, both under the
    // instance lock.
    private val usageCacheFile = File(context.filesDir, "usage-events.json")

    abstract val version: String

    abstract val productType: UsageEvent.ProductType

    // upload reads this whenever the network is available, so it throws unless overridden.
    open val usageUrl: String
        get() = throw NotImplementedError("Must implement `usageUrl` and return valid URL!")
    val eventBus = SerializedSubject(PublishSubject.create<UsageEvent>())
    // Running total of request plus response body bytes; unknown lengths of -1 count as 0.
    val bytesTransferred = AtomicLong()

    open val isChina = false

    val utcOffsetMinutes: Int

    init {
        val calendar = Calendar.getInstance()
        // The offsets are in milliseconds; e.g. UTC+5:30 with no DST gives 19800000 / 60 / 1000 =
        // 330 minutes.
        utcOffsetMinutes = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60 / 1000
        // Events are collected into batches, each batch is uploaded in one request
        val timer = eventBus.debounce(GROUPING_TIME, TimeUnit.MILLISECONDS)
        // A burst of events less than a second apart becomes one batch, closed one second after
        // its last event.
        eventBus.buffer(timer).map {
            it.deflate()
        }.subscribe {
            upload(it.first, it.second)
        }
    }

    // Pairs the events with their payload: "data=" plus the URL-encoded serialized list, deflated
    // to match the Content-Encoding header that upload sends.
    private fun List<UsageEvent>.deflate() = ("data=" + serialize(this).encode()).toByteArray().deflate().let { Pair(this, it) }

    open val userId: Long
        get() = 0L

    open val udid: String?
        get() = null
    open val activatedVersion: String?
        get() = null

    open val sessionId: String?
        get() = null

    open val appMode: String?
        get() = null
    open val network: String?
        get() = null

    open val networkOperatorName: String?
        get() = null

    open val referringCampaign: String?
        get() = null

    open val fromBriefing: Boolean?
        get() = null

    open val contentGuideEdition: String?
        get() = null

    open val runningExperiments: String?
        get() = null

    abstract fun serialize(obj: Any): String
    abstract fun serialize(obj: Any, stream: OutputStream)
    abstract fun readValues(stream: InputStream): List<UsageEvent>

    fun submit(usageEvent: UsageEvent, alsoSendToFirebase: Boolean) {
        eventBus.onNext(usageEvent)
        if (alsoSendToFirebase) {
            sendToFirebase(usageEvent)
        }
    }

    // Every path past the empty check recycles the events, so callers must not touch them
    // afterwards; caching always happens before recycling.
    private fun upload(usageEvents: List<UsageEvent>, data: ByteArray) {
        if (usageEvents.isEmpty()) {
            return
        }

        if (isNetworkAvailable) {
            val request = Request.Builder().url(usageUrl)
                    .header("Content-Encoding", "deflate")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), data))
                    .build()
            startingUpload()
            FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    finishedUpload()

                    addToCache(usageEvents)
                    UsageEvent.recycle(usageEvents)
                }

                @Throws(IOException::class)
                override fun onResponse(call: Call, response: Response) {
                    finishedUpload()

                    // The batch stays cached for a later retry, but its bytes are still counted
                    // and the body closed.
                    if (!response.isSuccessful) {
                        addToCache(usageEvents)
                    }
                    val requestLength = Math.max(0L, response.request().body()?.contentLength() ?: -1L)
                    val responseLength = Math.max(0L, response.body()?.contentLength() ?: -1L)
                    bytesTransferred.addAndGet(requestLength + responseLength)
                    UsageEvent.recycle(usageEvents)
                    response.body()?.close()
                }
            })
        } else {
            addToCache(usageEvents)
            UsageEvent.recycle(usageEvents)
        }
    }

    // startingUpload runs just before enqueueing and finishedUpload first in either callback;
    // neither runs when the network is unavailable.
    open fun startingUpload() {
    }

    open fun finishedUpload() {
    }

    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        FileOutputStream(usageCacheFile, true).use { stream ->
            usageEvents.forEach { serialize(it, stream) }
            // Each cached batch ends with a newline.
            stream.write('\n'.toInt())
        }
    }

    private val drainedCachedEvents: List<UsageEvent>
        // No file gives an empty list, and the file is deleted only after reading succeeds. The
        // lock keeps addToCache from appending between the read and the delete.
        @Synchronized get() {
            return usageCacheFile.takeIf { it.exists() }?.inputStream().use { stream ->
                stream?.let { readValues(it).toList() }?.also { _ -> usageCacheFile.delete() } ?: emptyList()
            }
        }

    protected open val isNetworkAvailable = true

    fun networkBecameAvailable() {
        if (isNetworkAvailable) {
            // The file is read on an IO thread; an empty result reaches upload, which returns at
            // once.
            Observable.just<Any?>(null).subscribeOn(Schedulers.io()).map {
                this@UsageManager.drainedCachedEvents
            }.map {
                it.deflate()
            }.doOnNext {
                    upload(it.first, it.second)
            }.subscribe(SubscriberAdapter())
        }
    }

    companion object {
        private const val GROUPING_TIME = 1000L

        @JvmStatic
        fun constructAppVersionString(versionName: String, versionCode: Int, isBeta: Boolean, isDebug: Boolean): String {
            // E.g. "5.2-1234d" for a debug build; debug wins over beta, and a release build gives
            // "5.2-1234".
            return "$versionName-${versionCode}${if (isDebug) "d" else if (isBeta) "b" else ""}"
        }
    }
}
