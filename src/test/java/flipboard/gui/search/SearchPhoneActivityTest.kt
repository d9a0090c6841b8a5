/*
 * Robolectric tests for the phone search screen, backed by the ServerTest server and run with a
 * 1200dp-tall screen qualifier so each tab's list has room for its rows. The screen is opened by
 * starting it from a host activity and building the intent that the host started. The shown helper
 * switches the pager to a tab and polls that tab's RecyclerView for row titles until they match or
 * a deadline passes. The tap helper clicks a row by its title. Queries change by setting the text
 * of the search input, and usage events are collected through the usage manager's event bus.
 */
package flipboard.gui.search

import android.app.Activity
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.service.ServerTest
import flipboard.toolbox.usage.UsageEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1200dp")
class SearchPhoneActivityTest : ServerTest() {
    /**
     * Runs the main-thread tasks that fall due within the next 50 ms of the shadow clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun open(term: String?): SearchPhoneActivity {
        val host = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SearchPhoneActivity.start(host, term)
        return Robolectric.buildActivity(SearchPhoneActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    /** The rows' titles that tab position shows, once it shows expected or after 10 s. */
    private fun Activity.shown(position: Int, expected: List<String>): List<String> {
        val pager = findViewById<ViewPager>(R.id.search_panel_pager)
        // The deadline is 30 000 ms of wall-clock time from the first poll.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            // currentItem is set again on every round, so that page stays the one the pager keeps
            // attached while results arrive.
            pager.currentItem = position
            idle()
            val adapter = (pager.adapter as SearchPagerAdapter).getAdapterAt(position)
            // The pager holds neighbouring pages as children too. The list for this tab is found
            // by its adapter, not by its child index.
            val list = (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }.first { it.adapter === adapter }
            // A row supplies either an item title or a header title; rows with neither are dropped
            // by mapNotNull.
            val titles = (0 until list.childCount).mapNotNull {
                val row = list.getChildAt(it)
                (row.findViewById<TextView>(R.id.list_item_title) ?: row.findViewById<TextView>(R.id.list_header_title))?.text?.toString()
            }
            // On timeout the actual titles are returned, so the caller's assertEquals reports what
            // was shown.
            if (titles == expected || System.currentTimeMillis() > deadline) return titles
            // The pause gives background loading time between polls.
            Thread.sleep(50)
        }
    }

    private fun Activity.tap(position: Int, title: String) {
        val pager = findViewById<ViewPager>(R.id.search_panel_pager)
        pager.currentItem = position
        idle()
        // first throws NoSuchElementException when no attached list uses that tab's adapter, and
        // again when no row has the title.
        val list = (0 until pager.childCount).map { pager.getChildAt(it) as RecyclerView }
                .first { it.adapter === (pager.adapter as SearchPagerAdapter).getAdapterAt(position) }
        (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.list_item_title)?.text == title }.performClick()
    }

    @Test
    fun eachQuerysResultsShowInTheirTabsAndABlankQueryShowsNone() {
        val activity = open("ann")
        val tabs = activity.findViewById<TabLayout>(R.id.search_panel_tabs)
        // The search has six tabs, with TOP at position 0 and SOCIAL at 5.
        assertEquals(listOf("TOP", "ARTICLES", "TOPICS", "MAGAZINES", "PEOPLE", "SOCIAL"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The TOP tab gives each group a header followed by its results. The TOPICS group has no
        // header here because this query finds no topics.
        val top = listOf("ARTICLES", "Ann's favourite gadget", "MAGAZINES", "Ann's picks", "PEOPLE", "Ann Lee")
        assertEquals(top, activity.shown(0, top))
        assertEquals(listOf("Ann's favourite gadget"), activity.shown(1, listOf("Ann's favourite gadget")))
        assertEquals(listOf<String>(), activity.shown(2, listOf()))
        assertEquals(listOf("Ann's picks"), activity.shown(3, listOf("Ann's picks")))
        assertEquals(listOf("Ann Lee"), activity.shown(4, listOf("Ann Lee")))

        // Setting the input's text runs a new search; the tabs are then polled for the new
        // results.
        activity.findViewById<EditText>(R.id.search_panel_input).setText("comet")
        val stories = listOf("A comet returns", "Chips and comets")
        assertEquals(stories, activity.shown(1, stories))
        assertEquals(listOf<String>(), activity.shown(4, listOf()))
        assertEquals(listOf("Twitter", "Comet photos from the timeline"), activity.shown(5, listOf("Twitter", "Comet photos from the timeline")))
        // For this query TOP merges the ARTICLES and SOCIAL groups and leaves out the groups that
        // are empty.
        assertEquals(listOf("ARTICLES") + stories + listOf("SOCIAL", "Comet photos from the timeline"),
                activity.shown(0, listOf("ARTICLES") + stories + listOf("SOCIAL", "Comet photos from the timeline")))

        activity.findViewById<EditText>(R.id.search_panel_input).setText(" ")
        // A query of only a space leaves every tab, 0 through 5, empty.
        for (position in 0 until 6) assertEquals(listOf<String>(), activity.shown(position, listOf()))
    }

    @Test
    fun tappingAResultOpensItAndTheSearchIsLogged() {
        // The list is synchronized because the bus may deliver events on another thread. Each
        // entry records the event's action and its search term.
        val events = Collections.synchronizedList(ArrayList<String>())
        val logged = UsageEvent.usageManager.eventBus.subscribe { event ->
            if (event.event_category == UsageEvent.EventCategory.search) events.add("${event.event_action} ${event.event_data["search_term"]}")
        }
        val activity = open("ann")
        // Waits until the PEOPLE tab shows its row before tapping it.
        activity.shown(4, listOf("Ann Lee"))
        activity.tap(4, "Ann Lee")
        val section = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, section.component!!.className)
        // Tapping a person opens that user's profile section.
        assertEquals("flipboard/user/1001", section.getStringExtra("extra_section_id"))
        activity.tap(1, "Ann's favourite gadget")
        // Tapping an article passes its URL in the "detail_open_url" extra.
        assertEquals("https://news.example/gadget", shadowOf(activity).nextStartedActivity.getStringExtra("detail_open_url"))
        logged.unsubscribe()
        // Opening the screen logs enter_bar with no term, then receive for the query. Each of the
        // two taps logs a navigate.
        assertEquals(listOf("enter_bar null", "receive ann", "navigate ann", "navigate ann"), events.toList())

        // Picking a source for a board hands the section over instead of opening it.
        var picked: Section? = null
        // A presenter built with the "tech" query, the true flag and a callback; the callback
        // stores the section that gets picked.
        val picker = SearchPresenter(activity, "tech", true) { picked = it }
        // Its view replaces the content, so the helpers find its pager through the same view ids.
        activity.setContentView(picker.view)
        activity.shown(2, listOf("Technology"))
        activity.tap(2, "Technology")
        assertEquals("sid/topic/tech", picked!!.feed.remoteid)
        // The pick goes to the callback, so no activity is started.
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
