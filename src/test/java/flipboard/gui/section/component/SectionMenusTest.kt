/*
 * Drives a section's overflow menu through adding the section to home and removing it again,
 * checking both the local favourites and the list the test server holds. Favourites are loaded
 * first, so the menu starts from the server's state. Each tap builds a fresh menu, so its single
 * entry reflects the current state. Removal needs a confirm dialog, and the server is checked
 * before and after that click.
 */
package flipboard.gui.section.component

import android.content.DialogInterface
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.view.menu.MenuBuilder
import android.view.View
import com.google.gson.JsonParser
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.io.FavoritesRepository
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
class SectionMenusTest : ServerTest() {
    /**
     * Fetches the favourites of user 1001 straight from the test server and returns their remote
     * ids in the order of the results array.
     */
    private fun serverFavorites() = JsonParser().parse(URL(server.baseUrl() + "/v1/social/favorites?userid=1001").readText())
            .asJsonObject["results"].asJsonArray.map { it.asJsonObject["remoteid"].asString }

    @Test
    fun addToHomeAddsTheFavouriteAndRemoveFromHomeRemovesItAfterTheConfirm() {
        signIn("ann@example.com")
        // Blocks until the favourites have loaded, so the first menu sees the server's list rather
        // than an empty one.
        FavoritesRepository.loadFavorites().toBlocking().first()
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val science = manager.user.findSectionByRemoteId("sid/topic/science")!!
        /** Opens the section's menu and taps the one entry it offers, which must be [title]. */
        fun tap(title: String) {
            val menu = OverflowMenu(activity, View(activity))
            SectionMenus.showSectionMenu(menu, activity, science, UsageEvent.MethodEventData.overflow_menu, "test")
            val items = menu.menu.menu
            assertEquals(listOf(title), (0 until items.size()).map { items.getItem(it).title.toString() })
            (items as MenuBuilder).performItemAction(items.getItem(0), 0)
        }
        tap("Add to home")
        await { FavoritesRepository.containsSection(science) }
        // The new favourite is expected after the existing one, so adding places it at the end.
        assertEquals(listOf("sid/topic/tech", "sid/topic/science"), serverFavorites())
        tap("Remove from home")
        shadowOf(Looper.getMainLooper()).idle()
        // Until the dialog is confirmed, the server still holds both favourites.
        assertEquals(2, serverFavorites().size)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { !FavoritesRepository.containsSection(science) }
        assertEquals(listOf("sid/topic/tech"), serverFavorites())
    }
}
