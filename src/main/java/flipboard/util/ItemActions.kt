package flipboard.util

import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.bottomsheet.commons.a_2.a_3
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ShareSheet
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents

/**
 * The actions offered on an item.
 */
object ItemActions {
    /**
     * The preference that counts how often the user shared through this target.
     */
    @JvmStatic
    fun getPrefKey(target: a_3): String = "share_target_count_" + target.componentName.flattenToShortString()

    /**
     * Opens an album in the item reader.
     */
    @JvmStatic
    fun openAlbumItem(item: FeedItem, activity: FlipboardActivity, navFrom: String) {
        activity.startActivity(ArticleIntents.newIntentForArticle(activity, item.id, item.section?.remoteid, false, navFrom))
    }

    /**
     * Opens a status update with its comments.
     */
    @JvmStatic
    fun openStatusItem(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, openedFromLink: Boolean) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, navFrom, openedFromLink))
    }

    /**
     * Shows a sheet of the apps that share text, the most used first; the chosen one gets the
     * item's title and link.
     */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, fromBriefing: Boolean) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, item.title)
                .putExtra(Intent.EXTRA_TEXT, item.sourceURL)
        val targets = activity.packageManager.queryIntentActivities(send, 0).map {
            a_3(it.loadLabel(activity.packageManager).toString(), ComponentName(it.activityInfo.packageName, it.activityInfo.name))
        }.sortedWith(ShareItemComparator)
        val sheet = LinearLayout(activity)
        sheet.orientation = LinearLayout.VERTICAL
        sheet.setBackgroundColor(activity.getColorCompat(R.color.share_sheet_background))
        targets.forEach { target ->
            sheet.addView(sheetRow(activity, target.b) {
                val prefs = FlipboardManager.instance.sharedPreferences
                prefs.edit().putInt(getPrefKey(target), prefs.getInt(getPrefKey(target), 0) + 1).apply()
                UsageEvents.createItemUsageEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, target.componentName.packageName)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
                activity.startActivity(Intent(send).setComponent(target.componentName))
                activity.bottomSheetLayout.dismissSheet()
            })
        }
        sheet.addView(sheetRow(activity, activity.getString(R.string.cancel_button)) { activity.bottomSheetLayout.dismissSheet() })
        activity.bottomSheetLayout.showWithSheetView(sheet)
    }

    /**
     * Shows the sheet that flips item into one of the user's magazines, or, with imageUrl, that
     * image of the item's. flipTarget is the view the user flipped from.
     */
    @JvmStatic
    fun openFlip(activity: FlipboardActivity, flipTarget: View?, section: Section?, item: FeedItem, navFrom: String, imageUrl: String?) {
        val flipped = if (imageUrl == null) item else FeedItem().apply {
            title = item.title
            sourceURL = imageUrl
        }
        val sheet = ShareSheet(activity, section, flipped, navFrom, object : ShareSheet.CloseListener {
            override fun onCloseRequested() {
                activity.bottomSheetLayout.dismissSheet()
            }
        })
        sheet.setDismissListener(object : ShareSheet.DismissListener {
            override fun onDismiss() {
                activity.bottomSheetLayout.dismissSheet()
            }
        })
        activity.bottomSheetLayout.showWithSheetView(sheet.getSheetView())
    }

    private fun sheetRow(activity: FlipboardActivity, text: String, onClick: () -> Unit) = TextView(activity).apply {
        this.text = text
        setTextColor(activity.getColorCompat(R.color.white))
        val padding = resources.getDimensionPixelSize(R.dimen.item_space) * 2
        setPadding(padding, padding, padding, padding)
        setOnClickListener { onClick() }
    }
}
