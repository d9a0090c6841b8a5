package flipboard.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import flipboard.service.FlipboardManager

object AccountErrorHelper {
    private val logger = Log.get("account")

    @JvmStatic
    fun log(message: String) = logger.info("%s", message)

    /**
     * Notes where the app is, for the debug log.
     */
    @JvmStatic
    fun trace(where: String) = logger.debug("%s", where)

    /**
     * The device's user agent, with the app's name and version.
     */
    @JvmStatic
    fun formatUserAgent(userAgent: String?): String = "${userAgent ?: ""} Flipboard/${FlipboardManager.instance.usageTracker.version}".trim()

    /**
     * Where the content of uri lies: the path of a file, the file a content provider keeps it in,
     * or the address of a web page; null when that is not known.
     */
    @JvmStatic
    fun getFilePathFromUri(uri: Uri, context: Context): String? = when (uri.scheme) {
        "file" -> uri.path
        "http", "https" -> uri.toString()
        "content" -> try {
            context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        } catch (e: IllegalArgumentException) {
            null
        }
        else -> null
    }
}
