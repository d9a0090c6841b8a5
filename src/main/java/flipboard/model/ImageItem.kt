/*
 * Declares an image-kind clickable item that also carries optional ad metrics.
 */
package flipboard.model

class ImageItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val adMetricValues: ValidAdMetrics?
) : ValidClickableItem<T>("image", core, sourceUrl, null)
