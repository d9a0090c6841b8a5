/*
 * Records HTTP calls made through an OkHttp interceptor as JSON files in the app's cache
 * directory, for later viewing. The interceptor builds a RequestLogEntry from each request and,
 * for API requests that got a response, adds the status, size and decoded body before handing it
 * to writeEntry. writeEntry stores one file per call and prunes old files, and loadEntries reads
 * them back newest first. The log directory is shared state, and writes are synchronized on the
 * object.
 */
package flipboard.io

import android.support.v4.util.ArrayMap
import flipboard.iterators.Json
import flipboard.iterators.TypeReference
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import flipboard.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Comparator
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

object RequestLogStore {

    /**
     * Resolved when the object is first used, so FlipboardManager's application must already be
     * set by then.
     */
    private val logDir = File(FlipboardManager.instance.application.cacheDir, "requestLogs")
    init {
        // convert this to a dir if it is a file
        if (logDir.isFile) {
            logDir.delete()
        }
        logDir.mkdirs()
    }

    val interceptor: Interceptor = LoggingInterceptor

    @Synchronized
    private fun writeEntry(entry: RequestLogEntry) {
        // The name joins the request's start time with the time of writing; deleting first means
        // an existing file with the same name is replaced.
        val file = File(logDir,"${entry.startTimeUTC}-${System.currentTimeMillis()}.json")
        file.delete()
        Json.toFile(entry, file)
        // keep only the 50 newest log files
        logDir.listFiles()?.sortedWith(FileTimeComparator<File>())?.drop(50)?.forEach { it.delete() }
    }

    fun loadEntries(): List<RequestLogEntry> {
        // Files that Json.fromFile returns null for are skipped; if the directory can't be listed,
        // the result is an empty list.
        logDir.listFiles()
            ?.sortedWith(Comparator<File> { o1, o2 -> compareValues(o2.lastModified(), o1.lastModified()) })
            ?.mapNotNull { Json.fromFile(it, RequestLogEntry::class.java) }
            ?.let { return it }

        return emptyList()
    }

    /**
     * Orders by last-modified time, newest first; the casts mean it only works on File values.
     */
    class FileTimeComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            return compareValues((o2 as File).lastModified(), (o1 as File).lastModified())
        }
    }

    private object LoggingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response? {
            val request = chain.request()
            val requestLogEntry = RequestLogEntry()
            requestLogEntry.url = request.url().toString()
            requestLogEntry.startTimeUTC = System.currentTimeMillis()
            var networkError : IOException? = null
            var response : Response? = null
            try{
                response = chain.proceed(request)
                // Records the URL of the request the response actually answers, which in OkHttp is
                // the final one after redirects.
                response?.request()?.url()?.toString()?.let { requestLogEntry.url = it }
            } catch( e: IOException ) {
                networkError = e
            }

            // Only API requests that got a response are written; every other call passes through
            // unlogged.
            if (requestLogEntry.isFlipboardApiRequest && response != null ) {
                try {
                    requestLogEntry.flJobId = NetworkMonitor.getJobIdHeader(response)
                    requestLogEntry.httpMethod = request.method()
                    if (networkError != null) {
                        requestLogEntry.response = ArrayMap()
                        requestLogEntry.response["exception"] = networkError
                    } else {
                        requestLogEntry.statusCode = response.code()
                        // peekBody copies the body, so the response returned to the caller can
                        // still be read in full.
                        val responseBody = response.peekBody(Long.MAX_VALUE)
                        requestLogEntry.responseSizeBytes = responseBody.contentLength()
                        var inputStream = responseBody.byteStream()

                        // The copied bytes are decompressed here when the header names gzip or
                        // deflate, so the JSON parser sees plain text.
                        var contentEncoding = response.header("Content-Encoding")
                        if (contentEncoding != null ) {
                            if ( contentEncoding.contains("gzip")) {
                                inputStream = GZIPInputStream(inputStream)
                            } else if ( contentEncoding.contains("deflate") ) {
                                inputStream = InflaterInputStream(inputStream)
                            }
                        }
                        // updateFeed responses are read as a stream of JSON maps and collected
                        // into one list under "streamed". Running out of memory while doing so
                        // stores a marker message instead of the body.
                        if (requestLogEntry.url.contains("updateFeed")) {
                            with(Json.streamJson(inputStream, Map::class.java)) {
                                try {
                                    requestLogEntry.response = ArrayMap()
                                    requestLogEntry.response["streamed"] = ArrayList(this.asSequence().toList())
                                } catch ( oom: OutOfMemoryError) {
                                    Log.mainLog.error("Out of memory parsing network request response for debugging, %s", oom)
                                    oom.printStackTrace()
                                    requestLogEntry.response = ArrayMap()
                                    requestLogEntry.response["client-side error"] = "out of memory while parsing for this log entry"
                                } finally {
                                    this.close()
                                }
                            }

                        } else {

                            requestLogEntry.response = Json.fromJson(inputStream, object : TypeReference<MutableMap<String, Any>>() {})
                        }
                    }
                } catch( e: Exception ) {
                    e.printStackTrace()
                    Log.mainLog.debug("Request was: ${requestLogEntry.url}")
                    requestLogEntry.response = ArrayMap()
                    requestLogEntry.response["client-side error"] = e.message
                }
                requestLogEntry.finished = true;
                RequestLogStore.writeEntry(requestLogEntry)
            }
            // A network error is rethrown after logging, so the caller sees the same failure it
            // would without this interceptor.
            networkError?.let {
                throw it
            }
            return response
        }
    }

}
