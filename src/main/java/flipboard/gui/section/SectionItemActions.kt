/*
 * Builds an overflow menu for one feed item, anchored to the given view, adding entries in a fixed
 * order and showing it once all are added. Each entry's action runs only when tapped; most of them
 * hand the item, its section and the source tag "layout" to ItemActions. Some entries depend on
 * the current user: sharing to the item's service needs the user to be logged in to it, one
 * read-later entry is added for each of the user's read-later services, and removal needs the
 * section to be one of the user's magazines.
 */
package flipboard.gui.section

import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.OverflowMenu
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import flipboard.util.ItemActions

/**
 * The actions on one item of a section's feed.
 */
object SectionItemActions {
    /**
     * Shows the item's menu under anchor: share its link, open it in the browser, like it, share
     * it on its service, flip it, save it to read later, take it out of the user's magazine, or
     * report it. An item without a link has no entries.
     */
    @JvmStatic
    fun showItemMenu(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section, itemView: View, rootView: View, colorRes: Int, inverted: Boolean) {
        // Without a source link the method returns before any menu is built, so nothing is shown.
        val url = item.sourceURL ?: return
        val menu = OverflowMenu(activity, anchor)
        // Logs a share usage event first, then opens the system chooser with the title as subject
        // and the link as text.
        menu.addResourceItem(R.string.share_button, true) {
            UsageEvents.createItemUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
                    .set(UsageEvent.CommonEventData.nav_from, "layout")
                    .submit()
            val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, item.title)
                    .putExtra(Intent.EXTRA_TEXT, url)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_button)))
        }
        menu.addResourceItem(R.string.open_in_browser_button, true) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        val user = FlipboardManager.instance.user
        // The label follows the primary item's liked state at the time the menu is built; the tap
        // calls toggleLike.
        menu.addResourceItem(if (item.primaryItem.liked) R.string.unlike_button else R.string.like_button, true) {
            ItemActions.toggleLike(item, activity, section, "layout")
        }
        val service = FlipboardManager.instance.getConfigService(item.service)
        if (user.isServiceLoggedIn(item.service)) {
            menu.addItem(Format.format(activity.getString(R.string.share_on_service_format), service.name)) {
                ItemActions.shareToService(service, item, section, activity, "layout")
            }
        }
        menu.addResourceItem(R.string.action_sheet_add_to_magazine, true) {
            ItemActions.openFlip(activity, anchor, section, item, "layout", null)
        }
        user.readLaterServices.map { FlipboardManager.instance.getConfigService(it) }.forEach { readLater ->
            menu.addItem(Format.format(activity.getString(R.string.save_to_read_later_format), readLater.name)) {
                ItemActions.readLater(readLater, item, activity)
            }
        }
        // Matches on remoteid, so the entry appears only when this section is one of the user's
        // magazines.
        if (user.magazines().any { it.remoteid == section.remoteid }) {
            menu.addResourceItem(R.string.remove_from_magazine_button, true) {
                ItemActions.removeFromMagazine(activity, section, item)
            }
        }
        menu.addResourceItem(R.string.flag_inappropriate_button, true) {
            ItemActions.flagItem(activity, item, section)
        }
        menu.menu.show()
    }
}
