package flipboard.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.gui.ShareSheet
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.getColorCompat

/**
 * Screen-level actions on a whole section.
 */
object ActivityUtil {
    /** The app's start screen. */
    @JvmStatic
    fun createLaunchIntent(activity: Activity): Intent = Intent(activity, LaunchActivity::class.java)

    /** Offers the section's link to the apps that share text. */
    @JvmStatic
    fun shareSection(activity: FlipboardActivity, section: Section, navFrom: String) {
        ItemActions.shareItem(activity, sectionItem(section), section, navFrom, false)
    }

    /** Shows the sheet that flips the section's link into a magazine, on a background of colorRes. */
    @JvmStatic
    fun flipSection(activity: FlipboardActivity, section: Section, navFrom: String, colorRes: Int) {
        val sheet = ShareSheet(activity, section, sectionItem(section), navFrom, object : ShareSheet.CloseListener {
            override fun onCloseRequested() {
                activity.bottomSheetLayout.dismissSheet()
            }
        })
        sheet.setDismissListener(object : ShareSheet.DismissListener {
            override fun onDismiss() {
                activity.bottomSheetLayout.dismissSheet()
            }
        })
        sheet.getSheetView().setBackgroundColor(activity.getColorCompat(colorRes))
        activity.bottomSheetLayout.showWithSheetView(sheet.getSheetView())
    }

    /** The section as an item: its title and the app's link that opens it. */
    private fun sectionItem(section: Section) = FeedItem().apply {
        title = section.feedTitle
        sourceURL = "flipboard://showSection/" + Uri.encode(section.feed.remoteid)
    }
}
