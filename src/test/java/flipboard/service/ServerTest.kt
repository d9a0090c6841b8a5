package flipboard.service

import flapserver.FlapServer
import flipboard.io.FavoritesRepository
import org.junit.After
import org.junit.Before

/** Starts the server stand-in and points the app at it, as the start command does. */
abstract class ServerTest {
    lateinit var server: FlapServer
    val manager get() = FlipboardManager.instance

    @Before
    fun startServer() {
        // The favourites cache is one object for the whole run; each test's app starts without one.
        FavoritesRepository.clear()
        server = FlapServer.start(0)
        manager.sharedPreferences.edit().putString("server_baseurl", server.baseUrl()).commit()
        FlipboardManager.reload(manager)
    }

    @After
    fun stopServer() = server.stop()
}
