/*
 * Builds analytics usage events for feed items, sections, magazines, hints, widget taps and page
 * boxes. The create methods return a filled event without submitting it, while the log methods
 * build and submit in one call. Fields come from the Section's info and meta, the FeedItem's ad,
 * referring items and source data, and, for paywalled content services, the current user from
 * FlipboardManager. getAdType, videoCaptionStyle, getMethod and the displayStyle extension turn
 * item and ad flags into string labels.
 */
package flipboard.usage

import android.content.Intent
import android.support.v4.util.ArrayMap
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

object UsageEvents {

    /**
     * Section fields are filled only when a section is given, while item fields are always
     * written. Ad fields depend on the category: item events use the item's own flint ad, section
     * events use the section's referring ad, and any other category gets no ad fields.
     */
    @JvmStatic
    fun createItemUsageEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section?, item: FeedItem, targetId: String?): UsageEvent {
        val event = UsageEvent.create(action, category)
        if (section != null) {
            event[UsageEvent.CommonEventData.section_id] = section.sectionInfo.remoteid
            event[UsageEvent.CommonEventData.partner_id] = section.sectionMeta().partnerId
            event[UsageEvent.CommonEventData.type] = section.sectionInfo.feedType
        }
        event[UsageEvent.CommonEventData.url] = item.sourceURL
        event[UsageEvent.CommonEventData.item_id] = item.id
        event[UsageEvent.CommonEventData.item_type] = item.type
        event[UsageEvent.CommonEventData.display_style] = item.displayStyle
        event[UsageEvent.CommonEventData.item_partner_id] = item.partnerID
        val referredByItems = item.referredByItems
        if (referredByItems != null) {
            // Collects the distinct remote ids of magazines that the referring items' original
            // flips were linked to. A referrer with no original flip adds nothing, and the set
            // drops duplicates: two referrers flipped into one magazine give a single id.
            val remoteIds = referredByItems
                    .flatMap { it.originalFlip?.sectionLinks ?: listOf() }
                    .filter { it.isMagazine }
                    .map { it.remoteid }
                    .toSet()
            // An empty set leaves magazine_list out of the event rather than writing an empty
            // string.
            if (remoteIds.isNotEmpty()) {
                event[UsageEvent.CommonEventData.magazine_list] = Format.join(",", remoteIds)
            }
        }
        val adData = item.flintAd
        // For an item event carrying an ad, the given section is recorded as the referring
        // section.
        if (category == UsageEvent.EventCategory.item && adData != null) {
            event[UsageEvent.CommonEventData.ad_id] = adData.ad_id
            event[UsageEvent.CommonEventData.ad_type] = getAdType(adData)
            if (section != null) {
                event[UsageEvent.CommonEventData.referring_section_id] = section.sectionInfo.remoteid
            }
        } else if (category == UsageEvent.EventCategory.section && section != null) {
            // A referring ad id of zero or below counts as no ad and is omitted, but ad type and
            // referring section are written either way.
            if (section.referringAdId > 0) {
                event[UsageEvent.CommonEventData.ad_id] = section.referringAdId
            }
            event[UsageEvent.CommonEventData.ad_type] = section.referringAdType
            event[UsageEvent.CommonEventData.referring_section_id] = section.referringSectionId
        }

        event[UsageEvent.CommonEventData.server_properties] = item.findAdditionalUsage()
        val service = item.contentService
        // The current user's paywall status and access level are added only when Account counts
        // the item's content service as a paywall service.
        if (Account.isPaywallService(service)) {
            val user = FlipboardManager.instance.currentUser()
            event[UsageEvent.CommonEventData.partner_paywall_status] = user.paywallStatus(service)
            event[UsageEvent.CommonEventData.partner_paywall_access_level] = user.paywallAccessLevel(service)
        }
        event[UsageEvent.CommonEventData.source] = item.buildSourceData()
        event[UsageEvent.CommonEventData.target_id] = targetId
        return event
    }

    /**
     * Section counterpart of createItemUsageEvent with no item data. The section argument is never
     * null here, and it also writes the item density override. The paywall check uses the
     * section's content service instead of an item's.
     */
    @JvmStatic
    fun createSectionUsageEvent(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent {
        val event = UsageEvent.create(action, category)
        event[UsageEvent.CommonEventData.section_id] = section.sectionInfo.remoteid
        event[UsageEvent.CommonEventData.partner_id] = section.sectionMeta().partnerId
        event[UsageEvent.CommonEventData.ad_type] = section.referringAdType
        event[UsageEvent.CommonEventData.referring_section_id] = section.referringSectionId
        event[UsageEvent.CommonEventData.item_density_override] = section.itemDensityOverride()
        event[UsageEvent.CommonEventData.type] = section.sectionInfo.feedType
        if (section.referringAdId > 0) {
            event[UsageEvent.CommonEventData.ad_id] = section.referringAdId
        }

        val service = section.contentService()
        if (Account.isPaywallService(service)) {
            val user = FlipboardManager.instance.currentUser()
            event[UsageEvent.CommonEventData.partner_paywall_status] = user.paywallStatus(service)
            event[UsageEvent.CommonEventData.partner_paywall_access_level] = user.paywallAccessLevel(service)
        }
        return event
    }

    /**
     * number_items is the current user's magazine count at call time, so a user with 3 magazines
     * logs 3.
     */
    @JvmStatic
    fun createMagazineUsageEvent(type: String?, navFrom: String): UsageEvent {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_flip, UsageEvent.EventCategory.magazine)
        event[UsageEvent.CommonEventData.number_items] = FlipboardManager.instance.currentUser().magazines().size
        event[UsageEvent.CommonEventData.type] = type
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        return event
    }

    /**
     * Submits at once; a null sectionId is stored as given.
     */
    @JvmStatic
    fun logPageboxDisplay(sectionId: String?, displayStyle: String, type: String, itemCount: Int) {
        val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display, UsageEvent.EventCategory.section)
        event[UsageEvent.CommonEventData.section_id] = sectionId
        event[UsageEvent.CommonEventData.display_style] = displayStyle
        event[UsageEvent.CommonEventData.type] = type
        event[UsageEvent.CommonEventData.number_items] = itemCount
        event.submit()
    }

    /**
     * A full-page flag takes priority over native. A native ad with an item is labelled by what
     * that item is, with group checked before section. Every other ad falls back to its own
     * ad_type string.
     */
    @JvmStatic
    fun getAdType(ad: Ad): String {
        if (ad.isFullPage) {
            return "full_page"
        } else if (ad.isNative && ad.item != null) {
            return when {
                ad.item.isGroup -> {
                    "promoted_franchise"
                }
                ad.item.isSection -> {
                    "promoted_magazine"
                }
                else -> {
                    "promoted_item"
                }
            }

        }
        return ad.ad_type
    }

    /**
     * Submits at once with the hint type and user type as given.
     */
    @JvmStatic
    fun logHint(hintType: UsageEvent.EventDataType, userType: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.hint, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = hintType
        event[UsageEvent.CommonEventData.method] = userType
        event.submit()
    }

    /**
     * Same fields as logHint, plus success fixed at 1.
     */
    @JvmStatic
    fun logHintTap(hintType: UsageEvent.EventDataType, userType: UsageEvent.MethodEventData) {
        val event = UsageEvent.create(UsageEvent.EventAction.hint_tap, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = hintType
        event[UsageEvent.CommonEventData.method] = userType
        event[UsageEvent.CommonEventData.success] = 1
        event.submit()
    }

    /**
     * nav_from is always story_roundup here, and viewCount is recorded as passed.
     */
    @JvmStatic
    fun logEnter(section: Section, item: FeedItem, viewCount: Int) {
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.section_id] = section.sectionInfo.remoteid
        event[UsageEvent.CommonEventData.partner_id] = section.sectionMeta().partnerId
        event[UsageEvent.CommonEventData.item_partner_id] = item.partnerID
        event[UsageEvent.CommonEventData.nav_from] = "story_roundup"
        event[UsageEvent.CommonEventData.view_count] = viewCount
        event.submit()
    }

    @JvmStatic
    fun logItemDisplay(section: Section, item: FeedItem, navFrom: String) {
        // The source map describes the original of the item's primary item. Every other item field
        // below describes the item exactly as passed in.
        val finalItem = item.primaryItem.findOriginal()
        val sourceData = mapOf(
                "id" to finalItem.id,
                "serviceId" to finalItem.service)
        val event = UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.section)
        // method is set only for posts, and it stays null when the post has neither video nor
        // caption.
        if (item.isPost) {
            event[UsageEvent.CommonEventData.method] = videoCaptionStyle(item)
        }
        event[UsageEvent.CommonEventData.section_id] = section.sectionInfo.remoteid
        event[UsageEvent.CommonEventData.partner_id] = section.sectionMeta().partnerId
        event[UsageEvent.CommonEventData.server_properties] = item.findAdditionalUsage()
        event[UsageEvent.CommonEventData.item_type] = item.type
        event[UsageEvent.CommonEventData.item_id] = item.id
        event[UsageEvent.CommonEventData.url] = item.sourceURL
        event[UsageEvent.CommonEventData.item_partner_id] = item.articlePartnerID
        event[UsageEvent.CommonEventData.type] = section.sectionInfo.feedType
        event[UsageEvent.CommonEventData.source] = sourceData
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event.submit(true)
    }

    @JvmStatic
    fun videoCaptionStyle(item: FeedItem): String? {
        // Video with caption is checked first, then video alone, then caption alone. A post with
        // only a caption gives with_caption, and one with neither gives null.
        val hasVideo = item.inlineH264OrYoutubeVideoItem != null
        val hasCaption = item.captionText != null
        return when {
            hasVideo && hasCaption -> "with_video_and_caption"
            hasVideo -> "with_video"
            hasCaption -> "with_caption"
            else -> null
        }
    }

    // One entry per referring item, each pointing back to this item's user and service.
    private fun FeedItem.buildSourceData(): List<Map<String, Any>>? {
        // Returns null when there are no referring items. Each map holds only the ids that are
        // non-null, so an entry can be empty.
        return referredByItems?.map { referredItem ->
            val sourceData = ArrayMap<String, Any>()
            if (referredItem.userid != null) {
                sourceData[UsageEvent.SourceData.id.name] = referredItem.userid
            }
            if (referredItem.service != null) {
                sourceData[UsageEvent.SourceData.service_id.name] = referredItem.service
            }
            if (userid != null) {
                sourceData[UsageEvent.SourceData.original_id.name] = userid
            }
            if (service != null) {
                sourceData[UsageEvent.SourceData.original_service_id.name] = service
            }
            sourceData
        }
    }

    /** How a post is read: in its magazine pages, its RSS text, its AMP page or its web page. */
    @JvmStatic
    fun getMethod(item: FeedItem): String = when {
        item.isFlipmagItem -> "flipmag"
        item.isRssItem -> "rss"
        item.isAMP -> "amp"
        else -> "web"
    }

    /**
     * Sets the launch source to widget before logging. Item partner id and URL are added only when
     * an item is given, but section and item ids are written even when null.
     */
    @JvmStatic
    fun logWidgetTap(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) {
        FlipboardManager.instance.setLaunchFrom("widget")
        // Widget type and method are read from the intent's extras here, before those extras are
        // removed below.
        val event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.widget).set(UsageEvent.CommonEventData.type, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TYPE)).set(UsageEvent.CommonEventData.method, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_METHOD)).set(UsageEvent.CommonEventData.section_id, sectionId).set(UsageEvent.CommonEventData.item_id, itemId)
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
            event.set(UsageEvent.CommonEventData.url, item.sourceURL)
        }
        event.submit()
        // The extras are removed only after the event is submitted, since the event read its type
        // and method from them.
        intent.removeExtra("launch_from")
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_TYPE)
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_METHOD)
        intent.removeExtra("extra_opened_from_widget")
    }
}
