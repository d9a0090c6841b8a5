/*
 * Drives the overflow menu of an item in a SectionActivity feed against the FlapServer and checks
 * each action's effect: like and unlike, the sign-in prompt when signed out, share and a failed
 * share, flip into a magazine, save for later, remove from a magazine, and report. Most tests sign
 * in, open a section, and call choose to tap a card's overflow and then a menu entry. They then
 * wait with the class's own await, which runs the main looper's clock. Results are read back
 * through the flap API, the server's recorded state, toasts or text on screen.
 */
package flipboard.util

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import flipboard.activities.AccountLoginActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.model.TocSection
import flipboard.service.FeedUpdater
import flipboard.service.LoginCallback
import flipboard.service.Section
import flipboard.service.ServerTest
import flipboard.service.waitFor
import flipboard.toolbox.MessageListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import flipboard.service.signIn

/** The actions of an item's menu in a section's feed, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ItemActionsTest : ServerTest() {
    @Before
    fun useFeedLayout() {
        // JUnit runs the ServerTest setup first, so this preference is set on the reloaded
        // manager. It gives the card layout whose title and overflow views choose looks for.
        manager.sharedPreferences.edit().putString("pref_key_section_layout_display_style", "2").commit()
    }

    /** Waits for done with the screen's clock running, so that a snackbar before this one goes. */
    private fun await(done: () -> Boolean) {
        // waitFor returns quietly at its deadline; the idle and assertion that follow turn a
        // timeout into a failure.
        waitFor(done)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(done())
    }

    private fun openSection(remoteId: String): SectionActivity {
        // Creates the section in the user, so SectionActivity can find it by the id passed in the
        // intent.
        manager.user.getOrCreateSection(remoteId, null, "flipboard", null, null)
        val intent = Intent(RuntimeEnvironment.getApplication(), SectionActivity::class.java)
                .putExtra("extra_section_id", remoteId).putExtra("extra_nav_from", "test")
        return Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
    }

    /**
     * Lists root and all its descendants in pre-order.
     */
    private fun views(root: View): List<View> =
            listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Matches the exact text on any TextView, whether shown or not, unlike shownTexts.
     */
    private fun textShown(root: View, text: String) = views(root).any { it is TextView && it.text.toString() == text }

    /** Taps the overflow button of the card titled title, then the menu entry named entry. */
    private fun choose(activity: SectionActivity, title: String, entry: String) {
        // Set inside the await lambda, so it is a var read after the wait.
        var overflow: View? = null
        await {
            // The list has no children until it is laid out and the feed has loaded, so await
            // keeps retrying.
            val list = views(activity.window.decorView).filterIsInstance<RecyclerView>().firstOrNull()
            overflow = (0 until (list?.childCount ?: 0)).map { list!!.getChildAt(it) }
                    .firstOrNull { it.findViewById<TextView>(R.id.package_item_post_title)?.text?.toString() == title }
                    ?.findViewById(R.id.package_item_post_overflow)
            overflow != null
        }
        overflow!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The menu is the ListView in Robolectric's latest popup window, opened by the overflow
        // click and the idle above.
        val menu = views(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView).filterIsInstance<ListView>().first()
        // first throws when no entry has that title, which fails the test.
        val position = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as MenuItem).title.toString() == entry }
        // The click goes through the adapter's position and id; no row view is needed.
        menu.performItemClick(null, position, menu.adapter.getItemId(position))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun likes(itemId: String) = manager.flapClient.api.getActivity(listOf(itemId)).toBlocking().first()!!.items!![0]
            .commentary.filter { it.type == "like" && it.userid == "1001" }.size

    @Test
    fun likeThenUnlike() {
        signIn("ann@example.com")
        val activity = openSection("sid/topic/tech")
        choose(activity, "Batteries last longer", "Like")
        await { likes("item-2") == 1 }
        choose(activity, "Batteries last longer", "Unlike")
        await { likes("item-2") == 0 }
    }

    @Test
    fun signedOutLikeAsksToSignIn() {
        val activity = openSection("sid/topic/tech")
        choose(activity, "Batteries last longer", "Like")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The positive button of the sign-in alert leads to the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AccountLoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The refused like leaves the local item unliked and records nothing on the server.
        assertFalse(manager.user.findSectionByRemoteId("sid/topic/tech")!!.findItemById("item-2")!!.liked)
        assertEquals(0, likes("item-2"))
    }

    @Test
    fun shareOnTheItemsService() {
        signIn("ann@example.com")
        val activity = openSection("sid/topic/tech")
        choose(activity, "Batteries last longer", "Share on News Reader")
        await { manager.flapClient.api.getActivity(listOf("item-2")).toBlocking().first()!!.items!![0].commentary.any { it.type == "share" && it.userid == "1001" } }
    }

    @Test
    fun failedShareShowsTheServicesError() {
        signIn("ann@example.com")
        val activity = openSection("sid/topic/tech")
        // The server is stopped after the feed has loaded, so only the share request fails.
        server.stop()
        choose(activity, "Batteries last longer", "Share on News Reader")
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The error dialog names the item's service.
        assertTrue(textShown(ShadowDialog.getLatestDialog().window!!.decorView, "via News Reader"))
    }

    @Test
    fun flipIntoAMagazine() {
        signIn("ann@example.com")
        val activity = openSection("sid/topic/tech")
        choose(activity, "Batteries last longer", "Flip into a magazine")
        // Picks the magazine from the picker shown in the activity's window.
        views(activity.window.decorView).first { it is TextView && it.text.toString() == "Ann's picks" }.performClick()
        await { ShadowToast.getTextOfLatestToast() == "Flipped" }
        val magazine = Section(TocSection("sid/mag/ann1"))
        FeedUpdater.refreshSection(magazine, false)
        // A fresh section reads the magazine back from the server; lastUpdateTime above 0 marks
        // the refresh done.
        await { magazine.lastUpdateTime > 0 }
        assertEquals("https://news.example/batteries", magazine.items[0].sourceURL)
    }

    @Test
    fun saveToReadLater() {
        signIn("ann@example.com")
        val activity = openSection("sid/topic/tech")
        choose(activity, "Batteries last longer", "Save to Reading list")
        await { ShadowToast.getTextOfLatestToast() == "Saved to Reading list" }
        // The server keys saved links by user id, and each entry is "reading_list" followed by the
        // URL.
        assertEquals(listOf("reading_list https://news.example/batteries"), server.readLater["1001"])
    }

    @Test
    fun removeFromTheUsersMagazine() {
        signIn("ann@example.com")
        val activity = openSection("sid/mag/ann1")
        // The magazine section is taken from the user, where openSection created it.
        val magazine = manager.user.findSectionByRemoteId("sid/mag/ann1")!!
        choose(activity, "Ann's favourite gadget", "Remove from magazine")
        await { textShown(activity.window.decorView, "This story was removed from the magazine") }
        // The removal also clears the section's items and ends its loading.
        await { magazine.itemRemoved && magazine.items.isEmpty() && !magazine.isLoading }
    }

    @Test
    fun flagHidesTheItem() {
        signIn("ann@example.com")
        val activity = openSection("sid/topic/tech")
        choose(activity, "Batteries last longer", "Report as inappropriate")
        await { textShown(activity.window.decorView, "This story was reported and hidden") }
        val tech = Section(TocSection("sid/topic/tech"))
        FeedUpdater.refreshSection(tech, false)
        await { tech.lastUpdateTime > 0 }
        // A fresh refresh of the feed no longer includes the reported item-2.
        assertEquals(listOf("item-1", "item-3", "item-4"), tech.items.map { it.id })
    }
}
