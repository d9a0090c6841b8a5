package flipboard.curatedpackage

/**
 * The blank row that ends the feed.
 */
internal class SpacerItem : PackageRow(1)
