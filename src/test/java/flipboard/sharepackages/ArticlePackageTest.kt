/*
 * Opens IntentShareActivity for an item of a loaded section and checks the ArticlePackage card in
 * its bottom sheet. The section is added to the user and refreshed first, so the activity can
 * resolve extra_section_id and item_id to real objects. Main-looper idling lets the post-setup
 * work build the sheet before the card's views are read.
 */
package flipboard.sharepackages

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FeedUpdater
import flipboard.service.ServerTest
import flipboard.service.Section
import flipboard.model.TocSection
import flipboard.social.IntentShareActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import flipboard.service.await

@RunWith(RobolectricTestRunner::class)
class ArticlePackageTest : ServerTest() {
    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match of the given type, or null when the tree has none.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().mapNotNull { find(group.getChildAt(it), type) }.firstOrNull() }

    /** Sharing an item out shows the card of what is shared: its title and publisher, over a plain background. */
    @Test
    fun itemSharedOutShowsItsCard() {
        val section = Section(TocSection("sid/topic/tech"))
        // Adds the section to the user so the share activity can find it by id.
        manager.user.addSection(section)
        FeedUpdater.refreshSection(section, false)
        // The refresh runs off the test thread, so this waits until item-1 is in the section.
        await { section.findItemById("item-1") != null }
        val intent = Intent(manager.appContext, IntentShareActivity::class.java).putExtra("extra_section_id", "sid/topic/tech")
                .putExtra("item_id", "item-1").putExtra("flipboard_nav_from", "detail")
        val activity = Robolectric.buildActivity(IntentShareActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val card = find(activity.bottomSheetLayout, ArticlePackage::class.java)!!
        assertEquals("Chips get smaller", card.findViewById<TextView>(R.id.share_package_article_title).text.toString())
        assertEquals("Ann Lee", card.findViewById<TextView>(R.id.share_package_article_publisher).text.toString())
        // The card's image attribution view is hidden (GONE).
        assertEquals(View.GONE, card.findViewById<View>(R.id.share_package_article_image_attribution).visibility)
        assertTrue(activity.bottomSheetLayout.isSheetShowing)
    }
}
