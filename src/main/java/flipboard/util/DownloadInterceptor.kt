package flipboard.util

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Keeps downloads that say nothing of caching in the cache for a day.
 */
class DownloadInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        return if (response.isSuccessful && response.header("Cache-Control") == null && response.header("Expires") == null) {
            response.newBuilder().header("Cache-Control", "public, max-age=86400").build()
        } else {
            response
        }
    }
}
