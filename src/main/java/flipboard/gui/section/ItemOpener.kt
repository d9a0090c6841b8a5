/*
 * Opens a tapped feed item, either in a Chrome Custom Tab or through openItemFallback's type-based
 * routing. Post items that are neither flipmag nor RSS items use a custom tab when
 * SectionUtils.useCustomTabs() allows it. That path builds a toolbar with share, add-to-magazine
 * and comments actions as PendingIntents, submits an item enter usage event, and stores an
 * ItemViewedCallback on the activity before launching. Every other case goes to openItemFallback,
 * which unwraps native ads and then routes to a section, album, status, audio player, video or
 * article screen.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.support.customtabs.CustomTabsIntent
import android.view.View
import flipboard.activities.AudioPlayerActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ShareActivity
import flipboard.app.R
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.social.IntentShareActivity
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.usage.UsageEvent
import flipboard.tracking.ClickTracker
import flipboard.usage.UsageEvents
import flipboard.util.ArticleIntents
import flipboard.util.CustomTabsLauncher
import flipboard.util.ItemActions
import flipboard.util.VideoLauncher

object ItemOpener {
/**
 * Only a PostItem whose legacy item is neither flipmag nor RSS can open in a custom tab; any other
 * item, or any post while custom tabs are off, goes to openItemFallback with the same arguments.
 */
fun openItem(
    item: ValidItem<FeedItem>,
    section: Section,
    pagesSinceLastAd: Int,
    activity: FlipboardActivity,
    shouldFinishTransition: Boolean,
    attachedView: View?,
    navFrom: String
) {
    if (item is PostItem && !item.legacyItem.isFlipmagItem && !item.legacyItem.isRssItem) {
        if (SectionUtils.useCustomTabs()) {
            val context: Context = activity
            val shareIcon = SectionUtils.drawableToBitmap(context, R.drawable.ic_share)
            val customTabIntent = CustomTabsIntent.Builder(activity.customTabsSession)
                    .setToolbarColor(context.getColorCompat(R.color.background_light))
            // Slide animations are put on the builder only when animations are enabled; otherwise
            // none are set.
            if (FlipboardManager.instance.animationsEnabled()) {
                customTabIntent.setStartAnimations(context, R.anim.slide_in_from_end, R.anim.stack_push)
                customTabIntent.setExitAnimations(context, R.anim.stack_pop, R.anim.slide_out_to_end)
            }

            // The share and add-to-magazine intents both mark navigation as coming from "detail",
            // unlike the comments intent, which gets the caller's navFrom.
            val shareIntent = Intent(context, IntentShareActivity::class.java)
            shareIntent.putExtra("source_url", item.sourceUrl)
            shareIntent.putExtra("extra_section_id", section.feed.remoteid)
            shareIntent.putExtra("item_id", item.id)
            shareIntent.putExtra("flipboard_nav_from", "detail")

            val sourceUrl = item.sourceUrl
            val addToMagazineIntent = Intent(context, ShareActivity::class.java)
            addToMagazineIntent.putExtra(Intent.EXTRA_TEXT, sourceUrl)
            addToMagazineIntent.putExtra("flipboard.extra.navigating.from", "detail")

            // Each action is wrapped as a PendingIntent on the application context with
            // FLAG_CANCEL_CURRENT, so an existing matching pending intent is cancelled and
            // replaced by one carrying this item's extras.
            customTabIntent
                    .setActionButton(
                            shareIcon,
                            activity.getString(R.string.share_button),
                            PendingIntent.getActivity(activity.applicationContext, 7777, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .addMenuItem(
                            activity.getString(R.string.action_sheet_add_to_magazine),
                            PendingIntent.getActivity(activity.applicationContext, 7777,
                                    addToMagazineIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .addMenuItem(
                            activity.getString(R.string.social_action_commentary),
                            PendingIntent.getActivity(activity.applicationContext, 7777,
                                    CommentsActivity.createIntent(context, section, item.legacyItem, navFrom, false), PendingIntent.FLAG_CANCEL_CURRENT)
                    )
                    .setCloseButtonIcon(SectionUtils.drawableToBitmap(context, R.drawable.ic_arrow_back))
                    .setSecondaryToolbarColor(context.getColorCompat(R.color.true_black))

            val customTabsIntent = customTabIntent.build()

            // The enter event is submitted before the tab opens; target_id is the topic tag, which
            // is null when the item has no topic section link.
            val useInAppBrowser = UsageEvents.createItemUsageEvent(UsageEvent.EventCategory.item,
                    UsageEvent.EventAction.enter, section, item.legacyItem, null)

            // The method field is set only when the legacy item reports isPost, which the PostItem
            // type check above does not guarantee.
            if (item.legacyItem.isPost) {
                useInAppBrowser.set(UsageEvent.CommonEventData.method, UsageEvents.videoCaptionStyle(item.legacyItem))
            }

            useInAppBrowser.set(UsageEvent.CommonEventData.target_id, item.legacyItem.topicSectionLink?.topicTag)
            useInAppBrowser.set(UsageEvent.CommonEventData.nav_from, navFrom)

            useInAppBrowser.submit(true)

            // The callback is stored with a launch timestamp from elapsedRealtime, a monotonic
            // clock unaffected by wall-clock changes, and it is set before the tab is launched.
            activity.customTabsCallback = ItemViewedCallback(SystemClock.elapsedRealtime(), section, item)
            ClickTracker.track(item)

            // The AMP URL is used when present; otherwise the source URL is used.
            CustomTabsLauncher.launch(context,
                    customTabsIntent,
                    Uri.parse(item.ampUrl ?: item.sourceUrl),
                    ItemOpenCallback(item, section, pagesSinceLastAd, activity, shouldFinishTransition, attachedView, navFrom)
            )

            // Returning here keeps the fallback from opening the same item a second time.
            return
        }
    }

    openItemFallback(item, section, pagesSinceLastAd, activity, shouldFinishTransition, attachedView, navFrom)
}

/**
 * Routing order is: native ad unwrap, then cover, section link, album, status, audio, video, and
 * finally an article intent.
 */
fun openItemFallback(
    item: ValidItem<FeedItem>,
    section: Section,
    pagesSinceLastAd: Int,
    flipboardActivity: FlipboardActivity,
    shouldFinishTransition: Boolean,
    attachedView: View?,
    navFromActionBar: String?
) {
    // clickedItem starts as the item itself and differs only when a native ad wraps another item;
    // the type checks below use clickedItem, while the audio, article and section steps read the
    // original item.
    var clickedItem: ValidItem<FeedItem> = item
    var ad: Ad? = null

    // if we have a native ad, pass through
    if (item is NativeAdItem<*, *>) {
        // A native ad whose flintAd is not an Ad is neither unwrapped nor click-tracked, and it
        // continues as the wrapper.
        if (item.flintAd is Ad) {
            ad = item.flintAd as Ad

            // The click is tracked before the deeplink check, so deeplink ads are counted too;
            // those open the source URL through ACTION_VIEW and stop there.
            FLAdManager.trackClick(item.clickValue, item.clickTrackingUrls, ad, false)
            if (ad.deeplink_clicks) {
                flipboardActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceUrl)))
                return
            } else {
                clickedItem = item.item as ValidItem<FeedItem>
            }
        }
    }

    if (clickedItem is SectionCoverItem) {
        // we don't care you clicked this
        return
    }

    if (clickedItem is SectionLinkItem) {
        // The unwrapped ad and the current section are passed along, so the target section records
        // ad referral data.
        SectionLauncher.forValidSectionLink(clickedItem.sectionLink, ad, section).launch(flipboardActivity, "section_item")
        return
    } else if (clickedItem is AlbumItem) {
        ItemActions.openAlbumItem(item.legacyItem, flipboardActivity, "item-album")
        return
    } else if (clickedItem is StatusItem) {
        val navFrom: String = "layout_item"
        val openedFromLink = false
        ItemActions.openStatusItem(item.legacyItem, section, flipboardActivity, navFrom, openedFromLink)
        return
    }

    // Audio items play in the audio player over the feed.
    if (item.legacyItem.audioURL != null) {
        // Playback starts before the player activity is opened over the feed.
        FlipboardManager.instance.audioManager.play(item.legacyItem, section)
        flipboardActivity.startActivity(Intent(flipboardActivity, AudioPlayerActivity::class.java))
        return
    }

    val intent: Intent

    // With in-app articles, video items are not diverted and the open-in-Flipboard flag is false;
    // otherwise videos go to VideoLauncher and the flag comes from shouldOpenInFlipboard.
    if (FlipboardManager.instance.useInAppArticles()) {
        intent = ArticleIntents.newIntentForArticle(flipboardActivity, item.id, section.feed.remoteid, false, navFromActionBar)
    } else {
        if (clickedItem is VideoItem) {
            VideoLauncher.openVideoItem(flipboardActivity, section.feed.remoteid, null, item.legacyItem, null, navFromActionBar, true)
            return
        }

        if (item is RoundupItem) {
            UsageEvents.logEnter(section, item.legacyItem, 0)
        }
        intent = ArticleIntents.newIntentForArticle(flipboardActivity, item.id, section.feed.remoteid, ArticleIntents.shouldOpenInFlipboard(flipboardActivity, item.legacyItem), navFromActionBar)
        // These two extras are added only on the non-in-app branch.
        if (shouldFinishTransition) {
            intent.putExtra("launched_by_flipboard_activity", flipboardActivity.launchedByActivity)
            intent.putExtra("opened_from_seneca", true)
        }
    }
    // Article intents from both branches carry pages_since_last_ad.
    intent.putExtra("pages_since_last_ad", pagesSinceLastAd)

    // The intent refers to the item only by id and section remote id; the item is added to the
    // section when findItemById does not find it there.
    if (section.findItemById(item.id) == null) {
        section.addItems(listOf(item.legacyItem))
    }

    if (FlipboardManager.instance.useInAppArticles() && attachedView != null) {
        // The scale-up starts from the tapped view's full bounds, 0,0 to its width and height.
        val bundle = ActivityOptions.makeScaleUpAnimation(attachedView, 0, 0,
                attachedView.getWidth(), attachedView.getHeight()).toBundle()
        ArticleIntents.openArticle(flipboardActivity, item.legacyItem, section, intent, bundle)
    } else {
        ArticleIntents.openArticle(flipboardActivity, item.legacyItem, section, intent)
        // Image items fade in, and they report the tap-to-expand metric when present; ad is null
        // unless a native ad was unwrapped above.
        if (item is ImageItem) {
            flipboardActivity.overridePendingTransition(R.anim.fade_in, 0)

            item.adMetricValues?.values?.tap_to_expand?.let { tapToExpand ->
                FLAdManager.trackTapToExpand(tapToExpand, ad, true, false)
            }
        }
    }
}
}
