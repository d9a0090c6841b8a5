/*
 * Runs the tablet table of contents in a wide landscape configuration and checks the texts on it
 * and in the profile, search and notifications panels. Each panel is a dialog fragment opened from
 * a button. The local open helper dismisses the previous panel, taps the button, waits until the
 * new dialog's view passes a readiness test given per panel, and returns that view.
 */
package flipboard.home

import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.View
import flipboard.app.R
import flipboard.service.ServerTest
import flipboard.service.runFrames
import flipboard.service.shownTexts
import flipboard.service.signIn
import flipboard.service.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
class TabletTocTest : ServerTest() {
    @Test
    fun showsTheSectionsAsTilesAndOpensThePanels() {
        signIn("ann@example.com")
        val activity = Robolectric.buildActivity(TabletTocActivity::class.java).setup().get()
        // A right d-pad key press is sent, then frames are run so the page settles before its
        // texts are read.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        runFrames(activity.window.decorView)
        assertEquals(listOf("Ann Lee", "1 magazine", "Search", "Notifications", "Refresh", "Technology", "Science", "Ann's picks", "Ann's board"),
                shownTexts(activity.window.decorView))

        var shown: DialogFragment? = null
        fun open(button: Int, tag: String, ready: (View) -> Boolean): View {
            // Dismissing the panel from the previous call first keeps only one dialog open, so
            // each tag lookup finds the new panel.
            shown?.dismiss()
            activity.findViewById<View>(button).performClick()
            // Readiness differs per panel: the profile waits for a magazine title, search for
            // input focus and notifications for more than one text.
            waitFor { (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.window?.decorView?.let(ready) == true }
            shown = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment
            return shown!!.dialog!!.window!!.decorView
        }
        val profile = open(R.id.toc_page_account, "profile") { "Ann's picks" in shownTexts(it) }
        assertEquals(listOf("Ann Lee", "ann", "Magazines", "Ann's picks"), shownTexts(profile))
        val search = open(R.id.toc_page_search, "search") { it.findViewById<View>(R.id.search_panel_input).hasFocus() }
        assertTrue(search.findViewById<View>(R.id.search_panel_input).hasFocus())
        val notifications = open(R.id.toc_page_notifications_container, "notifications") { shownTexts(it).size > 1 }
        assertEquals(listOf("Notifications", "Bo Chen followed you", "Cy Diaz added a story to Ann's picks", "Welcome! Your sections are ready."),
                shownTexts(notifications))
    }
}
