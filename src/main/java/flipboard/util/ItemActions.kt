package flipboard.util

import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.flipboard.bottomsheet.commons.a_2.a_3
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ShareSheet
import flipboard.gui.dialog.DialogBuilder
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.sharepackages.ArticlePackage
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageEvents
import rx.functions.Action1

/**
 * The actions offered on an item.
 */
object ItemActions {
    val log: Log = Log.get("itemactions")

    /** Runs the callbacks' messages on the main thread. */
    val handler = Handler(Looper.getMainLooper())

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
     * Opens the item's article.
     */
    @JvmStatic
    fun openItem(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, openedFromLink: Boolean) {
        ArticleIntents.openArticle(activity, item, section, ArticleIntents.newIntentForArticle(activity, item.id, section.feed.remoteid, ArticleIntents.shouldOpenInFlipboard(activity, item), navFrom))
    }

    /**
     * Opens a status update with its comments.
     */
    @JvmStatic
    fun openStatusItem(item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String, openedFromLink: Boolean) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, navFrom, openedFromLink))
    }

    /**
     * Shows a sheet of the apps that share text, the most used first, under the item's card; the
     * chosen one gets the item's title and link.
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
        // The card of what is shared heads the sheet once it is ready.
        val content = LinearLayout(activity)
        content.orientation = LinearLayout.VERTICAL
        content.addView(sheet)
        val card = activity.layoutInflater.inflate(R.layout.share_package_article, content, false) as ArticlePackage
        card.readyEvents.subscribe { content.addView(it, 0) }
        card.bind(section, item, true)
        activity.bottomSheetLayout.showWithSheetView(content)
    }

    /**
     * Likes item on service, or unlikes it; item shows the new state at once. A user without an
     * account with service is asked to sign in first, and the like follows the sign-in.
     */
    @JvmStatic
    fun likeItem(service: ConfigService, item: FeedItem, like: Boolean, activity: FlipboardActivity, section: Section, navFrom: String) {
        if (!FlipboardManager.instance.user.isServiceLoggedIn(service.id)) {
            DialogBuilder().setTitle(R.string.like_login_title)
                    .setMessage(Format.format(activity.getString(R.string.like_login_message_format), service.name))
                    .setPositiveButton(R.string.account_login_button)
                    .setNegativeButton(R.string.cancel_button)
                    .setListener(LikeDialogListener(activity, service, item, navFrom, item, section))
                    .show(activity, "like")
            return
        }
        item.liked = like
        item.notifyCommentaryChanged()
        val api = FlipboardManager.instance.flapClient.api
        (if (like) api.like(service.id, item.id) else api.unlike(service.id, item.id))
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { if (!it.success) throw RuntimeException(it.errormessage) }
                .doOnError { item.liked = !like; item.notifyCommentaryChanged() }
                .subscribe(Action1 { log.info("%s %s", if (like) "liked" else "unliked", item.id) }, SocialErrorAction(activity))
    }

    /**
     * Likes the item an item stands for, or unlikes it when the user likes it already.
     */
    @JvmStatic
    fun toggleLike(item: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        val target = item.primaryItem
        likeItem(FlipboardManager.instance.getConfigService(target.service), target, !target.liked, activity, section, navFrom)
    }

    /**
     * Shares item with the user's followers on service, through the server.
     */
    @JvmStatic
    fun shareToService(service: ConfigService, item: FeedItem, section: Section, activity: FlipboardActivity, navFrom: String) {
        FlipboardManager.instance.flap.share(service.id, item, ShareCallback(item, section, navFrom, service, activity))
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

    /**
     * Saves item's page to the user's read-later service.
     */
    @JvmStatic
    fun readLater(service: ConfigService, item: FeedItem, activity: FlipboardActivity) {
        FlipboardManager.instance.flap.readLater(service.id, item, ReadLaterCallback(item, service, activity, service.name, service.id))
    }

    /**
     * Takes item out of section, a magazine of the user's.
     */
    @JvmStatic
    fun removeFromMagazine(activity: FlipboardActivity, section: Section, item: FeedItem) {
        FlipboardManager.instance.flap.removeFromMagazine(section.remoteid, item, RemoveFromMagazineCallback(section, item, activity))
    }

    /**
     * Reports item as inappropriate; the server hides it from the user's feeds.
     */
    @JvmStatic
    fun flagItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        FlipboardManager.instance.flapClient.api.flagItem(section.remoteid, item.id, item.sourceURL)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext(FlagItemSuccessAction(item.id))
                .doOnError(FlagItemFailureAction(item.id))
                .doOnNext(ReportUserResponseCheck)
                .doOnNext { FlipboardManager.instance.session.messageBus.publish(User.HiddenItemMessage(item, R.string.hidden_item_text_marked_inappropriate)) }
                .subscribe(Action1 {}, SocialErrorAction(activity), MarkInappropriateAction(activity))
    }

    private fun sheetRow(activity: FlipboardActivity, text: String, onClick: () -> Unit) = TextView(activity).apply {
        this.text = text
        setTextColor(activity.getColorCompat(R.color.white))
        val padding = resources.getDimensionPixelSize(R.dimen.item_space) * 2
        setPadding(padding, padding, padding, padding)
        setOnClickListener { onClick() }
    }
}
