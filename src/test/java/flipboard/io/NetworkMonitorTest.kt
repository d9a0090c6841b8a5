/*
 * Checks that NetworkMonitor's HTTP client refuses requests while paused and lets them through
 * after onForeground. It also checks that the monitor's network-change stream reports unavailable
 * and then available.
 */
package flipboard.io

import flipboard.service.ServerTest
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest : ServerTest() {
    @Test
    fun requestsPauseInTheBackgroundAndResume() {
        val monitor = NetworkMonitor(manager.sharedPreferences, {}, { true }, emptyList(), emptyList(), manager.appContext)
        val events = ArrayList<NetworkEvent>()
        monitor.networkChanges.observe().subscribe { events.add(it) }
        val request = Request.Builder().url(server.baseUrl() + "/v1/static/trendingSearches.json").build()
        // After this state update, a request gets a 503 whose body says the network is paused.
        monitor.updateState(true, true, true)
        monitor.httpClient.newCall(request).execute().use {
            assertEquals(503, it.code())
            assertEquals("Our network is paused", it.body()!!.string())
        }
        monitor.onForeground()
        monitor.httpClient.newCall(request).execute().use { assertEquals(200, it.code()) }
        // Each event is mapped to whether it is NetworkAvailable, so the list records one
        // unavailable event followed by one available event.
        assertEquals(listOf(false, true), events.map { it is NetworkAvailable })
    }
}
