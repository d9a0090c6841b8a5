package flipboard.toolbox

import java.net.URLDecoder

object IOUtils {
    /** Text decoded from a URL's form encoding (UTF-8). */
    @JvmStatic
    fun urlDecode(text: String): String = URLDecoder.decode(text, "UTF-8")
}
