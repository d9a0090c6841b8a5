package flipboard.gui.section

import android.content.Intent
import android.net.Uri
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.OverflowMenu
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents

/**
 * The actions on one item of a section's feed.
 */
object SectionItemActions {
    /**
     * Shows the item's menu under anchor: share its link, or open it in the browser. An item
     * without a link has no entries.
     */
    @JvmStatic
    fun showItemMenu(activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section, itemView: View, rootView: View, colorRes: Int, inverted: Boolean) {
        val url = item.sourceURL ?: return
        val menu = OverflowMenu(activity, anchor)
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
        menu.menu.show()
    }
}
