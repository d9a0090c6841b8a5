/*
 * Opens HomeCarouselActivity for a signed-in user against the ServerTest server. It checks the
 * favourites the carousel pages through, the Edit Home dialog removing one of them, and a removal
 * after a user sync. openHome waits until the carousel adapter reports its sections loaded. title
 * reads the sliding header, and rows collects ReorderItemView rows from a dialog's view tree.
 * runFrames and waitFor let layout and asynchronous work finish before each assertion.
 */
package flipboard.gui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.board.ReorderItemView
import flipboard.gui.board.SlidingTitleLayout
import flipboard.service.ServerTest
import flipboard.service.runFrames
import flipboard.service.shownTexts
import flipboard.service.signIn
import flipboard.service.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import flipboard.io.FavoritesRepository

@RunWith(RobolectricTestRunner::class)
class HomeCarouselTest : ServerTest() {
    private fun openHome(): HomeCarouselActivity {
        signIn("dan@example.com")
        // The favourites come from the server once, before the home opens: a load from the network
        // also publishes an update, whose reload races the home's own first load (see the note).
        FavoritesRepository.loadFavorites().toBlocking().first()
        val intent = HomeCarouselActivity.createIntent(manager.appContext, "test", null)
        return Robolectric.buildActivity(HomeCarouselActivity::class.java, intent).setup().get().also { activity ->
            waitFor { activity.homeCarousel.carouselAdapter.sectionsLoaded }
        }
    }

    /** The title the sliding header shows in full. */
    private fun HomeCarouselActivity.title(): CharSequence {
        val slider = findViewById<SlidingTitleLayout>(R.id.home_carousel_title_slider)
        // The current title is taken to be the only child at alpha 1; single throws if none or
        // more than one is fully opaque.
        return (0 until slider.childCount).map { slider.getChildAt(it) as TextView }.single { it.alpha == 1f }.text
    }

    @Test
    fun favouritesAreThePagesToSwitchBetween() {
        val activity = openHome()
        val carousel = activity.homeCarousel
        // The two favourites come first, followed by a final Make a board page.
        assertEquals(listOf("Technology", "Science", "Make a board"), shownTexts(activity.findViewById(R.id.home_carousel_title_slider)))
        assertEquals("Technology", activity.title())
        carousel.viewPager.currentItem = 1
        // Frames are run so the page change is laid out before the title is read.
        runFrames(activity.window.decorView)
        assertEquals("Science", activity.title())
        assertEquals("Science", carousel.carouselAdapter.getPageView(1)!!.findViewById<TextView>(R.id.board_page_cover_title).text)
        // Back from a later page goes to the first page.
        activity.onBackPressed()
        runFrames(activity.window.decorView)
        assertEquals("Technology", activity.title())
    }

    @Test
    fun editHomeListsTheFavouritesAndRemovesOne() {
        val activity = openHome()
        activity.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The dialog fills after a load; more than two texts means rows have appeared beside the
        // heading and the button.
        waitFor { shownTexts(dialog).size > 2 }
        assertEquals(listOf("Edit Home", "Technology", "Science", "OK"), shownTexts(dialog))
        rows(dialog).single { it.titleTextView.text == "Science" }.removeButton.performClick()
        // The count drops from 3 to 2: one favourite page plus the Make a board page.
        waitFor { activity.homeCarousel.carouselAdapter.count == 2 }
        assertEquals(listOf("Edit Home", "Technology", "OK"), shownTexts(dialog))
        assertEquals(listOf("Technology", "Make a board"), shownTexts(activity.findViewById(R.id.home_carousel_title_slider)))
    }

    @Test
    fun aFavouriteRemovedAfterASyncIsNoFavouriteAnyMore() {
        val activity = openHome()
        // A sync gives the user new sections for the same remote ids; Edit Home lists those.
        manager.user.refresh()
        waitFor { !manager.user.syncInProgress }
        activity.findViewById<View>(R.id.home_carousel_header_edit_home).performClick()
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        waitFor { shownTexts(dialog).size > 2 }
        rows(dialog).single { it.titleTextView.text == "Science" }.removeButton.performClick()
        waitFor { activity.homeCarousel.carouselAdapter.count == 2 }
        // This reads the repository rather than the screen, so a removal that only changed the
        // carousel would fail here.
        assertEquals(listOf("Technology"), FavoritesRepository.getFavoriteSections().map { it.feedTitle })
    }

    /**
     * Walks the tree depth-first, so rows come in view-tree order.
     */
    private fun rows(view: View): List<ReorderItemView> = when (view) {
        is ReorderItemView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        else -> emptyList()
    }
}
