/*
 * Robolectric tests of the content guide sheet that SectionContentGuidePresenter shows over a
 * section. Each test launches the section from a host activity and waits until the section has
 * updated. It then shows the fast section switcher and takes the latest dialog as the sheet. Rows
 * are read after a forced measure and layout, and are found by header or item title. Board edits
 * are checked against the server's curator boards response.
 */
package flipboard.gui.section

import android.app.Dialog
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import android.widget.ViewFlipper
import com.google.gson.JsonParser
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.service.LoginCallback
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
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import flipboard.service.await
import flipboard.service.signIn

@RunWith(RobolectricTestRunner::class)
class SectionContentGuidePresenterTest : ServerTest() {
    private lateinit var activity: SectionActivity
    private lateinit var sheet: Dialog

    /** Opens the section's screen as a tap on the section does, then its content guide, and waits for rows. */
    private fun openGuide(remoteId: String): RecyclerView {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forRemoteId(remoteId).launch(from, "test")
        activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // The guide is built from the loaded section, so the test waits until the section has
        // updated at least once.
        await { activity.getSection()!!.lastUpdateTime > 0 }
        SectionContentGuidePresenter(activity, activity.getSection()!!).showFastSectionSwitcher()
        // The sheet is taken as the most recent dialog Robolectric recorded.
        sheet = ShadowDialog.getLatestDialog()
        // Returns the guide's list once its adapter holds at least one row.
        return sheet.findViewById<RecyclerView>(R.id.section_content_guide_content)!!.also { list -> await { list.adapter!!.itemCount > 0 } }
    }

    /** The list's rows as the user sees them: each row's title. */
    private fun rows(list: RecyclerView): List<Pair<String, View>> {
        // Measuring and laying out at a fixed 480 by 4000 px makes the RecyclerView attach its
        // child rows; before that childCount can be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            (row.findViewById<TextView>(R.id.list_header_title) ?: row.findViewById<TextView>(R.id.list_item_title)).text.toString() to row
        }
    }

    /**
     * Throws NoSuchElementException when no row has that title.
     */
    private fun row(list: RecyclerView, title: String) = rows(list).first { it.first == title }.second

    /**
     * Reads the user's first board from the server and returns the titles of its subsections, its
     * sources.
     */
    private fun boardSources() = JsonParser().parse(URL(server.baseUrl() + "/v1/curator/boards?userid=1001").readText())
            .asJsonObject["results"].asJsonArray[0].asJsonObject["subsections"].asJsonArray.map { it.asJsonObject["title"].asString }

    @Test
    fun boardOfTheUserListsItsSourcesAndOpensOne() {
        signIn("ann@example.com")
        val list = openGuide("sid/board/ann-home")
        // On the user's own board, "Add sources" comes before the Sources header and its two
        // sources.
        assertEquals(listOf("Add sources", "Sources", "Technology", "Science"), rows(list).map { it.first })
        assertEquals("Technology and science in one place.", sheet.findViewById<TextView>(R.id.content_guide_header_description).text.toString())
        row(list, "Science").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, opened.component!!.className)
        assertEquals("sid/topic/science", opened.getStringExtra("extra_section_id"))
    }

    @Test
    fun boardSourcesAreRemovedAndAddedOnTheServer() {
        signIn("ann@example.com")
        val list = openGuide("sid/board/ann-home")
        // The row's action removes that source. The list shrinks from 4 rows to 3, and the server
        // keeps only Technology.
        row(list, "Science").findViewById<View>(R.id.list_item_action).performClick()
        await { rows(list).size == 3 }
        assertEquals(listOf("Technology"), boardSources())
        row(list, "Add sources").performClick()
        // "Add sources" switches the ViewFlipper two levels above the list to a list of sources to
        // pick from.
        val sources = (list.parent.parent as ViewFlipper).currentView as RecyclerView
        row(sources, "Science").performClick()
        // Picking Science adds it back, so both the list and the server hold two sources again.
        await { rows(list).size == 4 }
        assertEquals(listOf("Technology", "Science"), boardSources())
    }

    @Test
    fun ownMagazineListsContributorsThenSidebarGroups() {
        signIn("ann@example.com")
        val list = openGuide("sid/mag/ann1")
        assertEquals(listOf("Contributors", "Invite contributors", "Ann Lee", "Bo Chen", "More from Ann", "Technology"), rows(list).map { it.first })
        // On the user's own magazine, the Contributors header shows its action view.
        assertEquals(View.VISIBLE, row(list, "Contributors").findViewById<View>(R.id.list_header_action).visibility)
    }

    @Test
    fun anotherUsersBoardListsItsContentGuide() {
        // Without a sign-in the same board is another user's, and the guide shows related topics
        // and magazines instead of sources.
        val list = openGuide("sid/board/ann-home")
        assertEquals(listOf("Related topics", "Travel", "Food", "Magazines", "Ann's picks"), rows(list).map { it.first })
    }

    @Test
    fun topicListsItsSidebarGroupsAndOpensOne() {
        val list = openGuide("sid/topic/science")
        assertEquals(listOf("Related topics", "Travel"), rows(list).map { it.first })
        row(list, "Travel").performClick()
        // Tapping a related topic opens that topic's section.
        assertEquals("sid/topic/travel", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))
    }
}
