/*
 * Drives the campaign inbox through its example activity under Robolectric. Each test starts from
 * three campaigns in the shared store. It lays out the inbox list by hand, acts on rows by click,
 * long click or the list fragment's context-menu handler, and checks both the visible rows and the
 * store.
 */
package com.helpshift.campaigns.inbox

import android.os.Bundle
import android.os.Looper
import android.support.design.widget.Snackbar
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import com.helpshift.R
import com.helpshift.campaigns.example.CampaignInboxExampleActivity
import com.helpshift.campaigns.managers.CampaignsModule
import com.helpshift.campaigns.models.Campaign
import com.helpshift.campaigns.presenters.CampaignListController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import java.time.Duration

/** The campaign inbox hosted by its example activity, over three campaigns in the store. */
@RunWith(RobolectricTestRunner::class)
class CampaignInboxTest {
    private val store = CampaignsModule.LazyHolder.INSTANCE.campaignStore

    @Before
    fun threeCampaigns() {
        // The store and the controller's search state outlive a test, so they are reset before
        // campaigns are added.
        store.clear()
        CampaignListController.clearSearchQuery()
        CampaignListController.setSearchOpen(false)
        // The tests expect these in reverse order, so row 0 is c3, row 1 is c2 and row 2 is c1.
        store.addCampaign(Campaign("c1", "Spring sale", "Half off all plans"))
        store.addCampaign(Campaign("c2", "New feature", "Try the dark theme"))
        store.addCampaign(Campaign("c3", "Welcome", "Thanks for joining"))
    }

    /**
     * Runs everything already posted to the main looper, so the views reflect the last action
     * before they are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): CampaignInboxExampleActivity {
        val activity = Robolectric.buildActivity(CampaignInboxExampleActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Measuring and laying out the list at 1000 by 2000 pixels makes the RecyclerView create its
     * rows before titles reads them.
     */
    private fun list(activity: CampaignInboxExampleActivity) = activity.findViewById<RecyclerView>(R.id.inbox_list).also {
        it.measure(0, 0); it.layout(0, 0, 1000, 2000)
    }

    private fun titles(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.hs__campaign_title).text.toString()
    }

    private fun listFragment(activity: CampaignInboxExampleActivity) =
        activity.supportFragmentManager.fragments[0].childFragmentManager.findFragmentById(R.id.inbox_fragment_container) as CampaignListFragment

    @Test
    fun listsTheCampaignsNewestFirst() {
        val activity = start()
        assertEquals(listOf("Welcome", "New feature", "Spring sale"), titles(list(activity)))
        assertEquals("Inbox", activity.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun searchFiltersByTitleOrBody() {
        val activity = start()
        val search = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.hs__search)
        // The query THEME in capitals matches only c2's body, so the filter ignores case and looks
        // at bodies as well as titles.
        search.expandActionView()
        (search.actionView as SearchView).setQuery("THEME", false)
        idle()
        assertEquals(listOf("New feature"), titles(list(activity)))
        search.collapseActionView()
        idle()
        assertEquals(3, titles(list(activity)).size)
    }

    @Test
    fun markAsReadFromTheContextMenu() {
        val activity = start()
        val list = list(activity)
        // Row 1 is c2; its long click opens the context menu, and the menu item is handed straight
        // to the fragment's handler.
        assertTrue(list.getChildAt(1).performLongClick())
        listFragment(activity).onContextItemSelected(RoboMenuItem(R.id.mark_campaign_as_read))
        idle()
        assertTrue(store.find("c2").read)
        assertEquals(false, store.find("c1").read)
        assertEquals(-1, listFragment(activity).adapter.selectedPosition)
    }

    @Test
    fun tapOpensTheDetail() {
        val activity = start()
        // Row 2 is c1, so the detail shows its body, and opening it marks it read.
        list(activity).getChildAt(2).performClick()
        idle()
        val detail = activity.supportFragmentManager.fragments[0].childFragmentManager.findFragmentById(R.id.inbox_fragment_container)
        assertTrue(detail is CampaignDetailFragment)
        assertEquals("Half off all plans", detail!!.view!!.findViewById<TextView>(R.id.hs__campaign_body).text.toString())
        assertTrue(store.find("c1").read)
    }

    @Test
    fun backFromADetailListsCampaignsAddedLater() {
        val activity = start()
        list(activity).getChildAt(2).performClick()
        idle()
        activity.onBackPressed()
        idle()
        // c4 is added after going back from the detail and still shows first, so the list keeps
        // following the store.
        store.addCampaign(Campaign("c4", "Last call", "Offer ends today"))
        idle()
        assertEquals(listOf("Last call", "Welcome", "New feature", "Spring sale"), titles(list(activity)))
    }

    /**
     * The large qualifier gives the dual-pane layout. An inbox launched with campaignId c1 shows
     * that campaign in the detail container.
     */
    @Test
    @Config(qualifiers = "large")
    fun aDualPaneInboxOpenedOnACampaignHidesTheSelectPlaceholder() {
        val activity = start()
        val inbox = CampaignInboxFragment.newInstance(Bundle().apply { putInt("launch_source", 1); putString("campaignId", "c1") })
        activity.supportFragmentManager.beginTransaction().replace(R.id.hs__inbox_example_container, inbox).commitNow()
        idle()
        assertTrue(inbox.childFragmentManager.findFragmentById(R.id.detail_fragment_container) is CampaignDetailFragment)
        assertEquals(View.GONE, inbox.view!!.findViewById<View>(R.id.select_campaign_view).visibility)
    }

    @Test
    fun deleteOneThenUndoASecondDelete() {
        val activity = start()
        val fragment = listFragment(activity)
        // Row 0 is c3, and the context-menu delete removes it from both the store and the rows at
        // once.
        list(activity).getChildAt(0).performLongClick()
        fragment.onContextItemSelected(RoboMenuItem(R.id.delete_campaign))
        idle()
        assertEquals(listOf("New feature", "Spring sale"), store.campaigns.map { it.title })
        assertEquals(listOf("New feature", "Spring sale"), titles(list(activity)))

        // A swipe deletes with undo: the row goes, the store keeps it until the snackbar goes.
        fragment.deleteCampaign(0, true)
        idle()
        assertEquals(listOf("Spring sale"), titles(list(activity)))
        val snackbarText = activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)
        assertEquals("Message deleted", snackbarText.text.toString())
        // The snackbar action undoes the delete. Idling five seconds lets the snackbar's timeout
        // pass, after which c2 is back in the rows and the store still holds two campaigns.
        activity.findViewById<TextView>(android.support.design.R.id.snackbar_action).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(listOf("New feature", "Spring sale"), titles(list(activity)))
        assertEquals(2, store.campaigns.size)
    }
}
