/*
 * Builds the app's NetworkMonitor from app preferences, a debug logger on the "network" log, a
 * lambda that reads the current config's flag for disabling networking while paused, and the
 * manager's context. The first interceptor list puts a breadcrumb recorder for Flipboard API URLs
 * before the request log store interceptor, and the second list is built from extraInterceptors.
 */
package flipboard.service

import flipboard.io.NetworkMonitor
import flipboard.io.RequestLogStore
import flipboard.model.RequestLogEntry
import flipboard.util.Log
import okhttp3.Interceptor
import okhttp3.Response

class NetworkMonitorFactory(private val manager: FlipboardManager) : Function0<NetworkMonitor> {
    private val extraInterceptors: Interceptor? = null
    override fun invoke(): NetworkMonitor {
        val networkLog = Log.get("network")
        val logger = { m: String -> networkLog.debug(m) }
        return NetworkMonitor(AppPreferences.getPreferences(), logger, { ConfigLoader.loadCurrentConfig().disableNetworkingWhenPaused },
                listOf(object : Interceptor {
                    override fun intercept(chain: Interceptor.Chain): Response {
                        val request = chain.request()
                        val url = request.url().toString()
                        if (RequestLogEntry.isFlipboardApiRequest(url)) {
                            manager.breadcrumbTracker.trackNetworkUrl(url)
                        }
                        // The request is passed on unchanged; only its URL is recorded.
                        return chain.proceed(request)
                    }
                }, RequestLogStore.interceptor),
                listOfNotNull(extraInterceptors),
                manager.context)
    }
}
