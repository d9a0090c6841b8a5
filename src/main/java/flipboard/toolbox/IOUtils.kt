package flipboard.toolbox

import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLDecoder

/**
 * Helpers around files and encoded text.
 */
object IOUtils {
    /**
     * The MIME type of the file, from its extension; null when unknown.
     */
    @JvmStatic
    fun getMimeType(file: File): String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.toLowerCase())

    @JvmStatic
    fun urlDecode(text: String): String = URLDecoder.decode(text, "UTF-8")
}
