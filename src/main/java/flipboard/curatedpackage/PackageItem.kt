package flipboard.curatedpackage

import flipboard.model.FeedItem
import flipboard.model.ValidItem

/**
 * A row of the curated-package feed that shows one item.
 */
abstract class PackageItem<T : ValidItem<FeedItem>>(viewType: Int, val item: T) : PackageRow(viewType)
