/*
 * Tests the share entry points against the test server. Each test builds the share activity from a
 * SEND intent or an item's extras, idles the main looper so the bottom sheet fills, and clicks
 * rows located by their text. The results are checked through toasts, the recorded started
 * activities and the server's stored feed. A signed-out user is first sent to the login screen,
 * and the sheet appears only after that screen returns RESULT_OK.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FeedUpdater
import flipboard.service.ServerTest
import flipboard.social.IntentShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import flipboard.service.await
import flipboard.service.signIn

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest : ServerTest() {
    /**
     * Returns the TextView whose text matches exactly, searched depth-first in child order, or
     * null. Callers click that view or a sibling through its parent.
     */
    private fun View.rowWithText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).rowWithText(text) }.firstOrNull()
        else -> null
    }

    @Test
    fun sharedLinkIsFlippedIntoAMagazine() {
        signIn("ann@example.com")
        // The link sits inside ordinary prose, so the shared text is more than a bare URL.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Worth a read: https://example.com/story")
        val activity = Robolectric.buildActivity(ShareActivity::class.java, send).setup().get()
        // Idling the main looper runs the queued work that fills the sheet with the user's
        // magazines.
        shadowOf(Looper.getMainLooper()).idle()
        activity.bottomSheetLayout.rowWithText("Ann's picks")!!.performClick()
        await { activity.isFinishing }
        assertEquals(activity.getString(R.string.share_sheet_flipped), ShadowToast.getTextOfLatestToast())
        // The magazine's feed is read straight from the server, and the shared URL must appear in
        // its first line.
        val feed = URL("${server.baseUrl()}/v1/users/updateFeed?userid=1001&sections=sid%2Fmag%2Fann1").readText()
        assertTrue(feed.lines().first().contains("https://example.com/story"))
    }

    @Test
    fun signedOutUserSignsInBeforeTheSheetOpens() {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://example.com/story")
        val activity = Robolectric.buildActivity(ShareActivity::class.java, send).setup().get()
        // The login screen is started for a result during setup, before any sheet is shown.
        val login = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AccountLoginActivity::class.java.name, login.intent.component!!.className)
        signIn("ann@example.com")
        // Delivers what a successful login screen would send back; the user is already signed in
        // on the server at this point.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.bottomSheetLayout.rowWithText("Ann's picks") != null)
    }

    @Test
    fun fileFromTheAppsPrivateFolderIsRefused() {
        signIn("ann@example.com")
        // The file holds a valid link, so the refusal comes from where the file is and not from
        // what it contains.
        val secret = File(manager.appContext.filesDir, "notes.txt").apply { writeText("https://example.com/private") }
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(secret))
        val activity = Robolectric.buildActivity(ShareActivity::class.java, send).setup().get()
        // The activity finishes during setup with the generic error toast, and the sheet never
        // opens.
        assertTrue(activity.isFinishing)
        assertEquals(activity.getString(R.string.flip_error_generic), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.bottomSheetLayout.isSheetShowing)
    }

    @Test
    fun itemOfASectionIsSharedOut() {
        signIn("ann@example.com")
        val section = manager.user.findSectionByRemoteId("sid/topic/tech")!!
        FeedUpdater.refreshSection(section, false)
        // The item must be in the section before IntentShareActivity looks it up by item_id.
        await { section.findItemById("item-1") != null }
        val intent = Intent(manager.appContext, IntentShareActivity::class.java).putExtra("source_url", "https://news.example/chips")
                .putExtra("extra_section_id", "sid/topic/tech").putExtra("item_id", "item-1").putExtra("flipboard_nav_from", "detail")
        val activity = Robolectric.buildActivity(IntentShareActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.bottomSheetLayout.isSheetShowing)
        val cancel = activity.bottomSheetLayout.rowWithText(activity.getString(R.string.cancel_button))!!
        (cancel.parent as ViewGroup).getChildAt(0).performClick()
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("https://news.example/chips", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The subject comes from the item's title, not from the URL extra.
        assertEquals("Chips get smaller", sent.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
