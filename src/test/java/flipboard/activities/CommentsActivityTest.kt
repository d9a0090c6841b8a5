/*
 * Tests the comments screen against the test server. open() signs a user in, refreshes the tech
 * section until item-2 is present and loading has finished, and builds CommentsActivity from the
 * same intent the item's menu uses. rows() lays the RecyclerView out at a fixed size and turns
 * each attached row into the space-joined text of its TextViews, so the asserts compare plain
 * strings. The tests check the first page, paging through the more row, and posting a comment with
 * a picked mention.
 */
package flipboard.activities

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.service.FeedUpdater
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
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import flipboard.service.await
import flipboard.service.signIn

@RunWith(RobolectricTestRunner::class)
class CommentsActivityTest : ServerTest() {
    /** Signs ann in, loads her tech section and opens the comments of its item-2 as the item's menu does. */
    private fun open(): CommentsActivity {
        signIn("ann@example.com")
        shadowOf(Looper.getMainLooper()).idle()
        val section = manager.user.findSectionByRemoteId("sid/topic/tech")!!
        FeedUpdater.refreshSection(section, false)
        await { section.findItemById("item-2") != null && !section.isLoading }
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val intent = CommentsActivity.createIntent(from, section, section.findItemById("item-2")!!, "test", false)
        return Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()
    }

    private fun rows(activity: CommentsActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.comments_list)
        // A fixed 480 by 4000 pixel box is tall enough for all seven rows to be attached;
        // childCount only counts rows that are laid out, so a shorter box would cut the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { texts(list.getChildAt(it)).joinToString(" ") }
    }

    /**
     * Collects text depth-first in child order; views that are neither a TextView nor a ViewGroup
     * add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsTheFirstPageOfCommentsUnderTheItem() {
        val activity = open()
        // Seven rows: the item header, the flip source, three comments, the more row and the reply
        // row.
        await { rows(activity).size == 7 }
        assertEquals(listOf("Batteries last longer\nTechnology", "Flipped into Ann's Picks", "Otto Old: First!", "Ann Lee: Cells hold more",
                "Otto Old: Not mine", "1 more comments", "Reply (4)"), rows(activity))
    }

    @Test
    fun theMoreRowLoadsTheNextPage() {
        val activity = open()
        await { rows(activity).size == 7 }
        // Child 5 is the more-comments row of the seven counted above.
        activity.findViewById<RecyclerView>(R.id.comments_list).getChildAt(5).performClick()
        await { "Ann Lee: Charged in minutes" in rows(activity) }
        // The fetched comment goes in before the reply row, whose count stays at 4.
        assertEquals(listOf("Otto Old: Not mine", "Ann Lee: Charged in minutes", "Reply (4)"), rows(activity).takeLast(3))
    }

    @Test
    fun aCommentWithAPickedMentionIsPostedAndShown() {
        val activity = open()
        await { rows(activity).size == 7 }
        val input = activity.findViewById<FLMentionEditText>(R.id.comments_input)
        input.requestFocus()
        input.append("Thanks @a")
        input.append("n")
        // The suggestion list must hold exactly one match, the user with id 1001, before the pick.
        await { input.adapter.count == 1 && (input.adapter.getItem(0) as flipboard.model.SearchResultItem).userid == "1001" }
        input.listSelection = 0
        // Completion swaps the typed query for the picked user's name and records that user in
        // input.objects.
        input.performCompletion()
        assertEquals(1, input.objects.size)
        activity.findViewById<View>(R.id.comments_send).performClick()
        await { "Ann Lee: Thanks Ann Lee" in rows(activity) }
        assertTrue("Reply (5)" in rows(activity))
        // Reads what the server stored for item-2 straight over HTTP, bypassing the app.
        val stored = URL(server.baseUrl() + "/v1/social/comments?oid=item-2&pageKey=3").readText()
        // Location [7,7]: the prefix before the mention is seven characters, and the inserted
        // display name is also seven characters long.
        assertTrue(stored, stored.contains("\"mentions\":[{\"userid\":\"1001\",\"location\":[7,7]}]"))
    }
}
