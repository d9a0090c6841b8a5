package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.util.zip.Deflater

/**
 * Compresses the request body with a [Deflater].
 */
class GzipRequestBody(private val body: RequestBody) : RequestBody() {

    override fun contentType(): MediaType? {
        return body.contentType()
    }

    override fun contentLength(): Long {
        return -1 // We don't know the compressed length in advance!
    }

    override fun writeTo(sink: BufferedSink) {
        // Closing the sink finishes the deflate stream. Without use, the trailing compressed bytes
        // would never be written.
        DeflaterSink(sink, Deflater()).buffer().use {
            body.writeTo(it)
        }
    }
}
