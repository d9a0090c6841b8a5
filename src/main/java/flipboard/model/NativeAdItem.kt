package flipboard.model

// Ad item that wraps an original item and reuses its core and source URL
class NativeAdItem<T, R>(
    val item: ValidClickableItem<T>,
    val flintAd: R,
    val clickValue: String?,
    val clickTrackingUrls: List<String>
) : ValidClickableItem<T>("native-ad", item.core, item.sourceUrl, null)
