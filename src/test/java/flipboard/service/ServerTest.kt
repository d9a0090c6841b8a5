package flipboard.service

import flapserver.FlapServer
import org.junit.After
import org.junit.Before

/** Starts the server stand-in and points the app at it, as the start command does. */
abstract class ServerTest {
    lateinit var server: FlapServer
    val manager get() = FlipboardManager.instance

    @Before
    fun startServer() {
        server = FlapServer.start(0)
        manager.sharedPreferences.edit().putString("server_baseurl", server.baseUrl()).commit()
        FlipboardManager.reload(manager)
    }

    @After
    fun stopServer() = server.stop()
}
