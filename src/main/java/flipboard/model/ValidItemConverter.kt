/*
 * Turns raw feed items into typed view models, picking a subclass by the item's type string and
 * returning null when a field that subclass needs is missing. toValidItem is the public entry: it
 * converts through toValidItemIgnoringAds, which builds the shared ItemCore through getValidCore
 * and author data through getAuthor. It then wraps a clickable result that carries an ad into a
 * NativeAdItem. Group and post conversion call toValidItem again on child items, so the same
 * rules, ad wrapping included, apply to those children.
 */
package flipboard.model

import flipboard.util.CrashLogger

/**
 * If this item has a flint ad and converts to a clickable item, convert to NativeAdItem.
 */
fun FeedItem.toValidItem(): ValidItem<FeedItem>? {
    // The ad is read before conversion but only used if the converted item is clickable; otherwise
    // the plain item is returned and the ad is dropped.
    val flintAd = flintAd
    val item = toValidItemIgnoringAds(this) ?: return null
    if (flintAd != null && item is ValidClickableItem) {
        // Missing tracking URLs become an empty list.
        return NativeAdItem(item, flintAd, clickValue, clickTrackingUrls ?: listOf())
    }
    return item
}

/**
 * Any missing required field makes the whole item null, while optional fields such as images and
 * author parts stay nullable.
 */
private fun toValidItemIgnoringAds(item: FeedItem): ValidItem<FeedItem>? {
    return when (item.type) {
        ValidItem.TYPE_SECTION -> {
            val validCore = getValidCore(item) ?: return null
            // Unlike the other types, a section link with no source URL still converts, using a
            // fixed fallback URL.
            val sourceUrl = item.sourceURL ?: "https://magazine.example"
            val title = item.title ?: return null
            val link = item.detailSectionLink?.toValidSectionLink() ?: return null
            val feedType = item.section?.feedType ?: return null
            val image = item.section?.tileImage?.toValidImage()
            val author = getAuthor(item)
            SectionLinkItem(validCore, sourceUrl, title, link, feedType, image, author)
        }
        "sectionCover" -> {
            val validCore = getValidCore(item) ?: return null
            val title = item.title ?: return null
            val image = item.section?.tileImage?.toValidImage()
            val description = item.description
            val author = getAuthor(item)
            SectionCoverItem(validCore, title, image, description, author)
        }
        ValidItem.TYPE_VIDEO -> {
            if (item.sourceDomain == "youtube.com") {
                val validCore = getValidCore(item) ?: return null
                val title = item.title ?: return null
                val image = item.posterImage?.toValidImage()
                val author = getAuthor(item)
                // The source URL itself serves as the video address, so no h264URL is required
                // here.
                val youtubeUrl = item.sourceURL ?: return null

                VideoYoutubeItem(validCore, title, image, author, youtubeUrl)
            } else {
                val validCore = getValidCore(item) ?: return null
                val sourceUrl = item.sourceURL ?: return null
                val title = item.title ?: return null
                val image = item.posterImage?.toValidImage()
                val author = getAuthor(item)
                val videoUrl = item.h264URL ?: return null
                VideoUrlItem(validCore, sourceUrl, title, image, author, videoUrl)
            }
        }
        ValidItem.TYPE_IMAGE -> {
            val validCore = getValidCore(item) ?: return null
            val sourceUrl = item.sourceURL ?: return null
            val adMetrics = item.adMetricValues?.toValidAdMetrics()
            ImageItem(validCore, sourceUrl, adMetrics)
        }
        ValidItem.TYPE_ALBUM -> {
            val validCore = getValidCore(item) ?: return null
            val sourceUrl = item.sourceURL ?: return null
            AlbumItem(validCore, sourceUrl)
        }
        ValidItem.TYPE_GROUP -> {
            val validCore = getValidCore(item) ?: return null
            // Customized title and text take precedence over the item's own, and franchiseTitle
            // may still be null.
            val franchiseTitle = item.customizer?.customizations?.title ?: item.title
            // A null child list rejects the group, but children that fail conversion are just
            // dropped, so an empty franchise can result.
            val franchiseItems = item.items?.mapNotNull { it.toValidItem() } ?: return null
            val franchiseDetailLink = item.detailSectionLink?.toValidSectionLink()
            val isListStyleRendering = item.customizer?.customizations?.itemRenderHints?.numbered ?: false
            val description = item.customizer?.customizations?.text ?: item.description
            val style = item.getStyle()

            FranchiseItem(validCore, franchiseTitle, franchiseItems, franchiseDetailLink, isListStyleRendering, description, style)
        }
        ValidItem.TYPE_STATUS -> {
            val validCore = getValidCore(item) ?: return null
            val sourceUrl = item.sourceURL
            // Blank text such as "  " counts as missing and rejects the status.
            val text = item.text?.takeIf { it.isNotBlank() } ?: return null
            val referredSectionLinks = item.sectionLinks?.mapNotNull { it.toValidSectionLink() } ?: listOf()
            val author = getAuthor(item)
            val style = item.getStyle()
            StatusItem(validCore, sourceUrl, text, referredSectionLinks, author, style)
        }
        ValidItem.TYPE_POST -> {
            // A non-empty similarItems list marks a roundup, and anything else is a plain post.
            // Both need a post core with a non-blank title.
            if (item.similarItems?.isNotEmpty() == true) {
                val validCore = getValidCore(item) ?: return null
                val sourceUrl = item.sourceURL ?: return null
                val author = getAuthor(item)
                val postCore = getPostItemCore(item) ?: return null
                RoundupItem(validCore, author, postCore, sourceUrl)
            } else {
                val validCore = getValidCore(item) ?: return null
                val sourceUrl = item.sourceURL ?: return null
                val author = getAuthor(item)
                val postCore = getPostItemCore(item) ?: return null
                PostItem(validCore, sourceUrl, author, postCore)
            }
        }
        else -> {
            // An unrecognized type still yields an UnknownItem and is logged as non-fatal, but
            // only when the id and source URL exist; otherwise null is returned before anything is
            // logged.
            val validCore = getValidCore(item) ?: return null
            val sourceUrl = item.sourceURL ?: return null
            val unknownItem = UnknownItem(validCore, sourceUrl)
            val error = IllegalArgumentException("Trying to convert unknown item type: ${item.type}")
            CrashLogger.logNonFatal(error, null)
            unknownItem
        }
    }
}

private fun getValidCore(item: FeedItem): ItemCore<FeedItem>? {
    val id = item.id ?: return null
    val service = item.service
    // Non-positive timestamps such as 0 are treated as absent and become null.
    val dateCreated = item.dateCreated.takeIf { it > 0 }
    // A null quality falls back to CONTENT_QUALITY_DEFAULT.
    val contentQuality = item.contentQuality ?: CONTENT_QUALITY_DEFAULT
    val size = item.getDisplaySize()?.toValidItemSize()
    return ItemCore(id, item, service, dateCreated, contentQuality, size)
}

/**
 * This is an exhaustive when with no else, so any new Size value must be mapped here before the
 * code compiles.
 */
private fun CustomizationsRenderHints.Size.toValidItemSize(): ValidItem.Size {
    return when (this) {
        CustomizationsRenderHints.Size.Small -> ValidItem.Size.Small
        CustomizationsRenderHints.Size.Medium -> ValidItem.Size.Medium
        CustomizationsRenderHints.Size.Large -> ValidItem.Size.Large
    }
}

const val CONTENT_QUALITY_DEFAULT = "default"

/**
 * Every part is optional, so this always yields an AuthorCore, possibly with all fields null.
 */
private fun getAuthor(item: FeedItem) = AuthorCore(
    item.authorDisplayName,
    item.authorSectionLink?.toValidSectionLink(),
    item.authorImage?.toValidImage(),
    item.authorUsername
)

private fun getPostItemCore(item: FeedItem): PostItemCore<FeedItem>? {
    // Keeps only inline items flagged isImage that carry an image.
    val inlineImages = if (item.inlineItems?.any { it.isImage } == true) {
        item.inlineItems!!.filter { it.isImage }.mapNotNull { it.image }
    } else {
        listOf()
    }
    // If ever the inlineImage is null, we'll just filter it out.
    val images = listOfNotNull(item.inlineImage) + inlineImages
    val title = item.title?.takeIf { it.isNotBlank() } ?: return null
    val text = item.getStrippedExcerptText()
    val canonicalUrl = item.getSourceAMPURL()
    // Images that fail toValidImage are dropped, and the order stays inlineImage first, then the
    // inline images.
    val validImages = images.mapNotNull { it.toValidImage() }
    // Inline videos go through the full toValidItem and only VideoItem results are kept. videos is
    // null, not an empty list, when the item has no inline items.
    val videos = item.inlineItems?.filter { it.isVideo }?.mapNotNull { it.toValidItem() }?.filterIsInstance<VideoItem<FeedItem>>()

    return PostItemCore(title, text, canonicalUrl, validImages, videos)
}

/**
 * Both helpers return null if any step of the customizer chain is missing.
 */
private fun FeedItem.getDisplaySize() = customizer?.customizations?.itemRenderHints?.size

private fun FeedItem.getStyle() = customizer?.customizations?.itemRenderHints?.style
