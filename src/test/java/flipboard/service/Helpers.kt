package flipboard.service

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.toolbox.MessageListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Signs in a user of the server stand-in's data/users.json (password "secret"), as the login screen does. */
fun ServerTest.signIn(email: String, password: String = "secret") {
    val messages = LinkedBlockingQueue<Any>()
    manager.flap.login(manager.user, email, password, LoginCallback(manager, object : MessageListener {
        override fun onSyncResult(source: Any, taskCode: Any, userObject: Any?) {
            messages.add(taskCode)
        }
    }))
    assertEquals(FlipboardManager.LoginMessage.SUCCEEDED, messages.poll(30, TimeUnit.SECONDS))
}

/** Runs the main looper and its clock until done holds (work on background threads included), for up to 30 s. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(20)
    }
}

/** Runs the main looper until condition holds (work on background threads included), for up to 30 s; fails when it never does. */
fun await(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    assertTrue(condition())
}

/** The text of every shown TextView under view, in layout order. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Runs a second of the screen's frames over view, so that its scrolls and flips run to their end. */
fun runFrames(view: View) = repeat(60) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    computeScrolls(view)
}

private fun computeScrolls(view: View) {
    view.computeScroll()
    if (view is ViewGroup) (0 until view.childCount).forEach { computeScrolls(view.getChildAt(it)) }
}
