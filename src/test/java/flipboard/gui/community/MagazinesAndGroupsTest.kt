/*
 * Covers magazine contributors, invites, joining magazines and groups, and the follow-discovery
 * card, each driven through the screens against the ServerTest server. open starts a
 * SectionActivity the way a section tap does. It then waits until the section has loaded and its
 * toolbar exists. contributorsOnServer and get read the server's JSON back, so each test checks
 * what reached the server as well as the screen. Main-looper idling and await polling carry the
 * asynchronous steps between taps.
 */
package flipboard.gui.community

import android.content.DialogInterface
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonParser
import com.nispok.snackbar.SnackbarManager
import flipboard.activities.FlipboardActivity
import flipboard.activities.MagazineContributorsActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.section.MagazineJoinDialogListener
import flipboard.gui.section.SectionContentGuidePresenter
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.getPromptList
import flipboard.gui.section.showAcceptInvite
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.Invite
import flipboard.model.TocSection
import flipboard.service.LoginCallback
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.ServerTest
import flipboard.toolbox.MessageListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.URL
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import flipboard.service.await
import flipboard.service.signIn

@RunWith(RobolectricTestRunner::class)
class MagazinesAndGroupsTest : ServerTest() {
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun texts(view: View) = textViews(view).map { it.text.toString() }

    /**
     * Clicks the view itself or its nearest ancestor that has a click listener, since the listener
     * may sit on a container rather than on the text.
     */
    private fun tap(view: View) = generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    private fun layOut(view: View) {
        // Laying out at 480 by 1600 px makes the lists create their rows before they are read.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 480, 1600)
    }

    /**
     * Counts the contributors the server holds for sid/mag/ann1.
     */
    private fun contributorsOnServer() = JsonParser().parse(URL(server.baseUrl() + "/v1/curator/magazineContributors?sectionid=sid/mag/ann1").readText())
            .asJsonObject["contributors"].asJsonArray.size()

    /**
     * Every request made here carries the same fixed userid parameter.
     */
    private fun get(path: String) = JsonParser().parse(URL(server.baseUrl() + path + "?userid=1001").readText()).asJsonObject

    /** Opens the section's screen as a tap on the section does, and waits for its feed. */
    private fun open(remoteId: String): SectionActivity {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forRemoteId(remoteId).launch(from, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // Waits for both a loaded section and an inflated toolbar; the group test reads its Join
        // button from that toolbar.
        await { activity.getSection()!!.lastUpdateTime > 0 && activity.findViewById<View>(R.id.section_view_toolbar) != null }
        return activity
    }

    @Test
    fun aContributorRemovalIsUndoneThenARemovalReachesTheServerOnceTheSnackbarIsLeft() {
        signIn("ann@example.com")
        val magazine = open("sid/mag/ann1")
        // The owner's content guide links to the contributors screen.
        SectionContentGuidePresenter(magazine, magazine.getSection()!!).showFastSectionSwitcher()
        val guide = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.section_content_guide_content)
        await { guide.adapter!!.itemCount > 0 }
        layOut(guide)
        // Clicking the first header action records the next started activity on the magazine
        // screen's shadow.
        textViews(guide).first { it.id == R.id.list_header_action }.performClick()
        // Kept as a controller so the screen can be paused and resumed later.
        val controller = Robolectric.buildActivity(MagazineContributorsActivity::class.java, shadowOf(magazine).nextStartedActivity).setup()
        val list = controller.get().findViewById<ListView>(R.id.magazine_contributors_list)
        fun rows(): List<String> {
            layOut(list)
            // Each row is identified by its first text, and the list is laid out again on every
            // call because the rows change.
            return (0 until list.childCount).map { texts(list.getChildAt(it)).first() }
        }
        // Row 2 is the count heading and row 3 the single contributor.
        assertEquals("1 contributor", rows()[2])
        assertEquals("Bo Chen", rows()[3])
        fun removeBo() {
            // A long click brings up a snackbar, and its action confirms the removal; the snackbar
            // shown after that offers undo.
            list.getChildAt(rows().indexOf("Bo Chen")).performLongClick()
            shadowOf(Looper.getMainLooper()).idle()
            SnackbarManager.getCurrentSnackbar().findViewById<View>(R.id.sb__action).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        removeBo()
        assertTrue("Bo Chen" !in rows())
        // This snackbar's action undoes the removal, so the row returns.
        SnackbarManager.getCurrentSnackbar().findViewById<View>(R.id.sb__action).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Bo Chen" in rows())
        // Pausing and resuming after the undo sends nothing, so the server still has two
        // contributors.
        controller.pause().resume()
        assertEquals(2, contributorsOnServer())
        removeBo()
        // The removal waits while the undo snackbar shows; it is sent when the screen comes back.
        controller.pause().resume()
        // Polled because the removal is sent asynchronously after resume; the count goes from 2 to
        // 1.
        await { contributorsOnServer() == 1 }
        assertTrue("Bo Chen" !in rows())
    }

    @Test
    fun anInviteToContributeIsAccepted() {
        signIn("ann@example.com")
        val activity = open("sid/mag/bo1")
        // The invite is built here rather than fetched, and its target matches the open magazine.
        showAcceptInvite(activity, activity.getSection()!!, Invite().apply {
            magazineTarget = "sid/mag/bo1"
            inviteToken = "invite-bo1-ann"
            title = "Bo's kitchen"
            authorDisplayName = "Bo Chen"
        })
        // Bo's kitchen is a group magazine: its invite comes as a dialog.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The magazine appears in getPromptList once the acceptance has been handled.
        await { "sid/mag/bo1" in getPromptList() }
        // The server's social sections for the user now include the magazine.
        assertTrue(get("/v1/social/sections")["sections"].asJsonArray.any { it.asJsonObject["remoteid"].asString == "sid/mag/bo1" })
    }

    @Test
    fun aMagazineIsJoinedByPostingAJoinCommentary() {
        signIn("ann@example.com")
        val activity = open("sid/mag/bo1")
        val section = activity.getSection()!!
        // The join dialog is built by hand with the listener under test. The join commentary and
        // public visibility lead to the in-place reload checked at the end.
        DialogBuilder().setMessage("Join Bo's kitchen?").setPositiveButton(R.string.ok_button)
                .setListener(MagazineJoinDialogListener(activity, section, "I would like to add recipes", Commentary().apply { type = "join" },
                        Magazine().apply { magazineVisibility = MagazineVisibility.publicMagazine }))
                .show(activity, "join_magazine")
        // Idling lets the dialog appear before getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The server's contributor list must now include the joining user; a single match is
        // enough.
        await { JsonParser().parse(URL(server.baseUrl() + "/v1/curator/magazineContributors?sectionid=sid/mag/bo1").readText())
                .asJsonObject["contributors"].asJsonArray.any { it.asJsonObject["userid"].asString == "1001" } }
        // A public magazine is reloaded in place, now with the new contributor.
        await { section.contributors.orEmpty().any { it.userid == "1001" } }
    }

    @Test
    fun aGroupIsJoinedThroughTheFormAndLeftAgain() {
        signIn("ann@example.com")
        // Points the profile image at the local server before the join form is opened.
        manager.user.getAccount("flipboard")!!.profile.profileImageUrl = server.baseUrl() + "/v1/static/cover.png"
        val activity = open("sid/group/bakers")
        val button = textViews(activity.findViewById<Toolbar>(R.id.section_view_toolbar)).first { it.text.toString() == "Join" }
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The form comes filled with the account's name.
        assertEquals("Ann Lee", activity.findViewById<EditText>(R.id.community_group_join_full_name).text.toString())
        val join = activity.findViewById<View>(R.id.community_group_join_button)
        // The button is disabled before a bio is entered.
        assertTrue(!join.isEnabled)
        activity.findViewById<EditText>(R.id.community_group_join_bio).setText("Bakes on Sundays")
        join.performClick()
        await { button.text.toString() == "Joined" }
        // The server holds exactly one community membership, whose join target is group-bakers.
        assertEquals(listOf("group-bakers"), get("/v1/social/communities")["communities"].asJsonArray.map { it.asJsonObject["joinTarget"].asString })
        // Tapping the button again while joined asks for confirmation before leaving.
        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { button.text.toString() == "Join" }
        // After leaving, the server holds no communities for the user.
        assertEquals(0, get("/v1/social/communities")["communities"].asJsonArray.size())
    }

    @Test
    fun theFollowCardSwapsInTheNextSuggestionAfterAFollow() {
        signIn("ann@example.com")
        // The suggestions the home carousel finds for a section come as a card after its first page.
        manager.user.findSectionByRemoteId("sid/topic/science")!!.followDiscoveryItems = listOf("sid/topic/tech" to "Technology", "sid/topic/travel" to "Travel",
                "sid/topic/food" to "Food", "sid/mag/bo1" to "Bo's kitchen", "sid/group/bakers" to "Home bakers", "sid/mag/ann1" to "Ann's picks", "sid/board/ann-home" to "Ann's board").map { (id, title) ->
            Section.FollowDiscoveryItem(FeedSectionLink().apply { remoteid = id; this.title = title; feedType = "topic"; service = "flipboard" })
        }
        val activity = open("sid/topic/science")
        val pager = activity.findViewById<ViewPager>(R.id.section_view_pager)
        // More than one page means the page after the first exists.
        await { pager.adapter!!.count > 1 }
        pager.currentItem = 1
        shadowOf(Looper.getMainLooper()).idle()
        // Searches each pager child breadth-first: each generated element is one level of the view
        // tree, the sequence ends at an empty level, and the first FollowDiscoveryListView found
        // in any page is the card.
        val card = (0 until pager.childCount).map { pager.getChildAt(it) }.mapNotNull { page ->
            generateSequence(listOf(page)) { views -> views.flatMap { (it as? ViewGroup)?.let { group -> (0 until group.childCount).map(group::getChildAt) } ?: emptyList() }.ifEmpty { null } }
                    .flatten().filterIsInstance<FollowDiscoveryListView>().firstOrNull()
        }.first()
        // Takes only the card's direct children of the row type and skips other children.
        val rows = (0 until card.childCount).map { card.getChildAt(it) }.filterIsInstance<FollowDiscoveryItemView>()
        // Technology is already followed, so the rows start with Travel; five are filled, as many as fit show.
        assertEquals(listOf("Travel", "Food", "Bo's kitchen"),
                rows.filter { it.visibility == View.VISIBLE }.map { texts(it).first() })
        // Follows the first suggestion through its row's follow button.
        rows[0].findViewById<View>(R.id.follow_discovery_item_follow).performClick()
        // The follow reaches the server as a favourite with the suggestion's remote id.
        await { get("/v1/social/favorites")["results"].asJsonArray.any { it.asJsonObject["remoteid"].asString == "sid/topic/travel" } }
        // Each poll advances the clock 200 ms so a delayed swap can run. Of the seven links, the
        // first is already followed and the next five fill rows, so the seventh link replaces the
        // followed row.
        await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            texts(rows[0]).first() == "Ann's board"
        }
    }

    @Test
    fun theFollowCardBoundAgainWithFewerSuggestionsHidesTheRowsLeftOver() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val card = LayoutInflater.from(activity).inflate(R.layout.follow_discovery_list, null) as FollowDiscoveryListView
        // The section is made locally, and it carries only the suggestions bound below.
        val section = Section(TocSection("sid/topic/science"))
        fun bind(vararg titles: String) {
            // Remote ids come from the lower-cased title; for example, Cars gives sid/topic/cars.
            section.followDiscoveryItems = titles.map { title ->
                Section.FollowDiscoveryItem(FeedSectionLink().apply { remoteid = "sid/topic/" + title.lowercase(); this.title = title; feedType = "topic"; service = "flipboard" })
            }
            // Every bind goes to the same card, so rows filled by an earlier bind are still among
            // its children.
            card.bind(section, FeedItem())
        }
        bind("Travel", "Food", "Gardens")
        // Three rows were filled, then only one, so the two left over must be hidden, leaving only
        // Cars visible.
        bind("Cars")
        val rows = (0 until card.childCount).map { card.getChildAt(it) }.filterIsInstance<FollowDiscoveryItemView>()
        assertEquals(listOf("Cars"), rows.filter { it.visibility == View.VISIBLE }.map { texts(it).first() })
    }
}
