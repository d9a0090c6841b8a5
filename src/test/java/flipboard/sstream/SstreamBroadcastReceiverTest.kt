/*
 * Sends the SYNC_USER broadcast and checks the results: the app signs in uid 1004 with tuuid t-1,
 * registers its Firebase token with the server, and syncs back the category sections. waitFor is
 * used where a state may only appear later, and plain assertions follow it.
 */
package flipboard.sstream

import android.content.Intent
import com.google.firebase.iid.FirebaseInstanceId
import flipboard.service.ServerTest
import flipboard.service.await
import flipboard.service.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SstreamBroadcastReceiverTest : ServerTest() {
    @Test
    fun broadcastUidSignsTheUserInWithItsCategorySections() {
        manager.appContext.sendBroadcast(Intent("flipboard.app.broadcast.SYNC_USER").putExtra("uid", "1004").putExtra("tuuid", "t-1")
                .putExtra("sync_categories", true).putStringArrayListExtra("news_stream_categories", arrayListOf("Travel")))
        // Waits for both the new user id and the end of its sync, so later reads do not land in
        // the middle of a sync.
        waitFor { manager.user.userId == "1004" && !manager.user.syncInProgress }
        assertEquals("t-1", manager.tuuid)
        // The server records each token as the user id and the token joined by a space.
        await { server.notificationTokens == listOf("1004 " + FirebaseInstanceId.getInstance().e()) }
        // the sections reach the server, and a sync brings them back: the chosen one, and the default one in place of the preselected
        val added = setOf("sid/topic/travel", "sid/topic/food")
        waitFor {
            // Each poll starts a new refresh when no sync is running and the sections differ, so a
            // sync that ran before the server had the sections is followed by another.
            if (!manager.user.syncInProgress && manager.user.sections.map { it.id }.toSet() != added) manager.user.refresh()
            manager.user.sections.map { it.id }.toSet() == added
        }
        assertEquals(added, manager.user.sections.map { it.id }.toSet())
    }
}
