/*
 * Covers board topic editing and the content guide against the ServerTest server. The board test
 * opens a section through SectionLauncher and reaches its topic sheet from the section menu. It
 * deselects and adds topic chips, then polls the server's curator boards endpoint until it holds
 * the new topics. The guide test checks the listed titles and the extras of the screen that a tap
 * starts. Helpers lay lists out at a fixed phone size and collect their text views depth-first.
 */
package flipboard.gui.board

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonParser
import flipboard.activities.ContentGuideActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.service.LoginCallback
import flipboard.service.ServerTest
import flipboard.toolbox.MessageListener
import flipboard.toolbox.usage.UsageEvent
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
class BoardsTest : ServerTest() {
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The list's rows laid out as on a phone, each as its text views. */
    private fun shown(list: RecyclerView): List<TextView> {
        // RecyclerView creates child views only during layout, so the list is measured and laid
        // out before text views are searched. The 4000 px height lets more rows bind.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return textViews(list)
    }

    private fun chip(cloud: RecyclerView, title: String) = shown(cloud).first { it.text.toString() == title }

    /**
     * Chips report chosen topics through isSelected, in list order.
     */
    private fun chosen(cloud: RecyclerView) = shown(cloud).filter { it.isSelected }.map { it.text.toString() }

    /**
     * Reads the server's own record of the board: the titles of the first result's subsections.
     */
    private fun boardTopics() = JsonParser().parse(URL(server.baseUrl() + "/v1/curator/boards?userid=1001").readText())
            .asJsonObject["results"].asJsonArray[0].asJsonObject["subsections"].asJsonArray.map { it.asJsonObject["title"].asString }

    /** Opens the board's screen, then its menu's personalise entry: the topic sheet. */
    private fun openTopicSheet(activity: SectionActivity): RecyclerView {
        SectionEditor.showSectionMenu(activity, activity.getSection()!!, UsageEvent.MethodEventData.cover, "test")
        val entry = textViews(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text.toString() == "Personalize" }
        // The text view itself may not be clickable, so this climbs its parents to the first one
        // with a click listener and clicks that.
        generateSequence<View>(entry) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // Runs the click's posted work so the sheet and its picker exist before findViewById.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById<RecyclerView>(R.id.topic_customize_picker)
    }

    @Test
    fun aBoardGetsATopicFromSearchAndLosesOneThroughTheSheet() {
        signIn("ann@example.com")
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        SectionLauncher.forRemoteId("sid/board/ann-home").launch(from, "test")
        // The launch only records an intent on the source activity's shadow, and the section
        // screen is built from that intent.
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // A nonzero lastUpdateTime marks the section's first load as done.
        await { activity.getSection()!!.lastUpdateTime > 0 }
        var cloud = openTopicSheet(activity)
        await { chosen(cloud) == listOf("Technology", "Science") }
        // Tapping a chosen chip deselects it; Science is dropped before Travel is found by
        // searching.
        chip(cloud, "Science").performClick()
        activity.findViewById<EditText>(R.id.topic_customize_search_bar).setText("trav")
        await { shown(cloud).any { it.text.toString() == "Travel" } }
        chip(cloud, "Travel").performClick()
        activity.findViewById<View>(R.id.topic_customize_done).performClick()
        // After Done, the server's list must read Technology, then Travel.
        await { boardTopics() == listOf("Technology", "Travel") }
        await { !activity.bottomSheetLayout.isSheetShowing }
        // Opened again, the sheet shows the board as the server now has it.
        cloud = openTopicSheet(activity)
        await { chosen(cloud) == listOf("Technology", "Travel") }
    }

    @Test
    fun theContentGuidePageListsTheEditionsGuideAndOpensASectionAsFromWhereItWasOpened() {
        val activity = Robolectric.buildActivity(ContentGuideActivity::class.java, ContentGuideActivity.createIntent(manager.appContext, "onboarding"))
                .setup().get()
        val guide = activity.findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0) as RecyclerView
        await { guide.adapter!!.itemCount > 0 }
        // Only header and item titles count; other text in the rows is filtered out.
        assertEquals(listOf("Topics", "Technology", "Travel", "Magazines", "Bo's kitchen"),
                shown(guide).filter { it.id == R.id.list_header_title || it.id == R.id.list_item_title }.map { it.text.toString() })
        generateSequence<View>(shown(guide).first { it.text.toString() == "Travel" }) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        // The started intent carries the tapped section's id and the nav-from value given to
        // createIntent.
        assertEquals("sid/topic/travel", opened.getStringExtra("extra_section_id"))
        assertEquals("onboarding", opened.getStringExtra("extra_nav_from"))
    }
}
