/*
 * Runs the app's core services against the FlapServer that the ServerTest base starts before each
 * test: config loading, login with the favourites cache and request log, item activity fetching
 * and caching, and ad-host blocking. Work finishes on background threads, so each test waits
 * before it asserts: by polling a queue, by a loop with a deadline, or by await on the main
 * looper. Tests that touch the network set the network monitor's state first.
 */
package flipboard.service

import flipboard.io.AdBlocker
import flipboard.io.FavoritesRepository
import flipboard.io.RequestLogStore
import flipboard.model.FeedItem
import flipboard.toolbox.MessageListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreServicesTest : ServerTest() {
    /**
     * Logs in as the login screen does and returns the first task code the LoginCallback's
     * listener reports, or null when none comes within 30 s. Unlike signIn it asserts nothing, so
     * a failure code can be checked.
     */
    private fun login(email: String, password: String): Any? {
        val messages = LinkedBlockingQueue<Any>()
        manager.flap.login(manager.user, email, password, LoginCallback(manager, object : MessageListener {
            override fun onSyncResult(source: Any, taskCode: Any, userObject: Any?) {
                messages.add(taskCode)
            }
        }))
        return messages.poll(30, TimeUnit.SECONDS)
    }

    @Test
    fun configComesWithItsIdiomOverrides() {
        // Config loads off the test thread, so this polls until the loaded config shows the
        // server's maxFavoritesCount of 3 before it reads ConfigHolder.
        await { ConfigLoader.loadCurrentConfig().maxFavoritesCount == 3 }
        val config = ConfigHolder.getConfig()
        assertEquals(2, config.maxUpdateAlerts)
        assertEquals(10, config.feedFetchInitialItemCount)
        assertEquals("/v1/static/adblock.txt", config.adBlockListUrl)
        assertEquals(20, config.feedFetchLoadMoreItemCount)
    }

    @Test
    fun loginReplyBecomesTheUserAndFavouritesAreCached() {
        // A wrong password must come back as WRONG_CREDENTIALS rather than null, which shows the
        // reply was received and classified instead of timing out.
        assertEquals(FlipboardManager.LoginMessage.WRONG_CREDENTIALS, login("ann@example.com", "wrong"))
        assertEquals(FlipboardManager.LoginMessage.SUCCEEDED, login("ann@example.com", "secret"))
        val user = manager.user
        assertEquals("1001", user.userId)
        assertTrue(user.getAccount("flipboard")!!.isLinkedTo("flipboard", "1001"))
        assertEquals("Science", user.findSectionByRemoteId("sid/topic/science")!!.feedTitle)
        assertEquals(listOf("Technology"), FavoritesRepository.loadFavorites().toBlocking().first().map { it.feedTitle })
        assertEquals(listOf("Technology", "Travel"), FavoritesRepository.addFavorites(
                listOf(Section(flipboard.model.TocSection("sid/topic/travel"))), "test").toBlocking().first().map { it.feedTitle })
        // With the server stopped, the next load can only come from the cache, and it still lists
        // both titles.
        server.stop()
        assertEquals(listOf("Technology", "Travel"), FavoritesRepository.loadFavorites().toBlocking().first().map { it.feedTitle })
        // The request log keeps the favourites call with its status code and its parsed JSON
        // response.
        val entry = RequestLogStore.loadEntries().first { it.url.contains("/v1/social/favorites") }
        assertEquals(200, entry.statusCode)
        assertEquals(true, entry.response["success"])
    }

    @Test
    fun activityIsFetchedThenServedFromCache() {
        // The network monitor is put in the state the fetch needs; the later all-false update cuts
        // it off, so later results must come from the cache.
        manager.networkMonitor.updateState(true, false, true)
        val item = FeedItem().apply { id = "item-1"; type = "post" }
        manager.activityLoader.fetchActivityForItems(mapOf("item-1" to item))
        val deadline = System.currentTimeMillis() + 30_000
        // The fetch runs on another thread, and a comment count of 0 means its reply has not been
        // applied yet.
        while (item.commentary.commentCount == 0 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(2, item.commentary.commentCount)
        assertFalse(item.shouldFetchActivity(System.currentTimeMillis()))
        manager.networkMonitor.updateState(false, false, false)
        var ttls = listOf<Int>()
        // This loop shares the earlier deadline, so both waits together are bounded by 30 s.
        while (ttls.size < 2 && System.currentTimeMillis() < deadline) {
            // the fetched ids are held a second after the reply, then served from the cache
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            // The callback may not fire on a given pass, so the request is repeated until a result
            // with two items arrives. The expected ttls come in request order.
            manager.activityLoader.fetchActivity(listOf("item-1", "item-2")) { result -> ttls = result.items!!.map { it.ttl.toInt() } }
        }
        assertEquals(listOf(60, 10), ttls)
    }

    @Test
    fun listedAdHostsAreAnsweredBlank() {
        // The config is kept for the whole run, so this test's app hears none at its start; it is
        // handed over as a start's config is.
        AdBlocker.updateFromConfig(ConfigLoader.loadCurrentConfig())
        await { AdBlocker.isBlockedHost("ads.example.net") }
        // A subdomain of a listed host is blocked, but its parent domain is not.
        assertTrue(AdBlocker.isBlockedHost("img.ads.example.net"))
        assertFalse(AdBlocker.isBlockedHost("example.net"))
        // The blank response's body is empty: the first read returns -1.
        assertEquals(-1, AdBlocker.createBlankResponse().data.read())
    }
}
