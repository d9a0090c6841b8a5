package flipboard.activities

import android.os.Looper
import flipboard.service.FlipboardManager
import flipboard.service.LoginCallback
import flipboard.service.ServerTest
import flipboard.toolbox.MessageListener
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Signs in with a user of the server stand-in's data/users.json, as the app's sign-in does. */
internal fun ServerTest.signInAs(email: String, password: String) {
    val signedIn = LinkedBlockingQueue<Any>()
    manager.flap.login(manager.user, email, password, LoginCallback(manager, object : MessageListener {
        override fun onSyncResult(source: Any, taskCode: Any, userObject: Any?) {
            signedIn.add(taskCode)
        }
    }))
    assertEquals(FlipboardManager.LoginMessage.SUCCEEDED, signedIn.poll(30, TimeUnit.SECONDS))
}

/** Runs the main looper until condition holds, for work that answers from a background thread; at most 10 s. */
internal fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
