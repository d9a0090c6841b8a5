/*
 * Keeps cookies only for two fixed API hosts and sends them back only to those hosts.
 */
package flipboard.io

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class SiteCookieJar : CookieJar {
    private var cookies: List<Cookie> = emptyList()
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (isApiHost(url)) {
            // Replaces instead of merging: cookies from an earlier response are dropped if the
            // latest response does not set them again.
            this.cookies = cookies
        }
    }
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
            if (isApiHost(url)) cookies else emptyList()

    private fun isApiHost(url: HttpUrl): Boolean {
        val host = url.host()
        return host == "prod.newsreader.example" || host == "staging.newsreader.example"
    }
}
