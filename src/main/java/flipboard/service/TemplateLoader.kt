package flipboard.service

import flipboard.toolbox.events.EventBus
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Observable
import java.io.File
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A file the server keeps (config, services, strings, lists), fetched from url (asked for at each
 * fetch, as the server's address is a setting) and kept in local. Listeners and observers hear
 * each new version.
 */
class TemplateLoader(val name: String, private val url: () -> String, val local: File, private val client: () -> OkHttpClient) {
    interface TemplateListener {
        @Throws(IOException::class)
        fun onLoaded(name: String, data: ByteArray, fromCache: Boolean)
        fun onError(message: String)
        fun onMaintenance(message: String)
    }

    private val listeners = CopyOnWriteArrayList<TemplateListener>()
    private val updates = EventBus<TemplateLoader>()
    private val modifiedFile = File(local.path + ".modified")

    /**
     * When the local copy was written, and the server's Last-Modified of that version.
     */
    fun lastModified(): Pair<Long, String?> = Pair(local.lastModified(), if (modifiedFile.exists()) modifiedFile.readText() else null)

    fun loadedBytes(): ByteArray? = if (local.exists()) local.readBytes() else null

    /**
     * The local copy; empty until the first version has been fetched.
     */
    fun bytes(): ByteArray = loadedBytes() ?: ByteArray(0)

    fun changes(): Observable<TemplateLoader> = updates.observe()

    /**
     * The current version, if there is one, then each new one.
     */
    fun observe(): Observable<TemplateLoader> = if (local.exists()) changes().startWith(this) else changes()

    /**
     * Fetches the newest version in the background.
     */
    fun load() {
        Observable.fromCallable { fetch() }.subscribeOnIo().subscribe(SubscriberAdapter())
    }

    fun addListener(listener: TemplateListener) {
        listeners.add(listener)
        loadedBytes()?.let { listener.onLoaded(name, it, true) }
    }

    fun removeListener(listener: TemplateListener) {
        listeners.remove(listener)
    }

    @Synchronized
    private fun fetch() {
        val request = Request.Builder().url(url()).apply {
            lastModified().second?.takeIf { local.exists() }?.let { header("If-Modified-Since", it) }
        }.build()
        try {
            client().newCall(request).execute().use { response ->
                when {
                    response.code() == 304 -> Unit
                    response.isSuccessful -> {
                        val data = response.body()!!.bytes()
                        local.parentFile?.mkdirs()
                        File(local.path + ".tmp").apply { writeBytes(data) }.renameTo(local)
                        response.header("Last-Modified")?.let { modifiedFile.writeText(it) } ?: modifiedFile.delete()
                        listeners.forEach { it.onLoaded(name, data, false) }
                        updates.publish(this)
                    }
                    response.code() == 503 -> listeners.forEach { it.onMaintenance(response.message()) }
                    else -> listeners.forEach { it.onError("$name: HTTP ${response.code()}") }
                }
            }
        } catch (e: IOException) {
            listeners.forEach { it.onError("$name: $e") }
        }
    }
}
