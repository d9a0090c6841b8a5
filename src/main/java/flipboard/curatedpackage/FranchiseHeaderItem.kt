package flipboard.curatedpackage

import flipboard.model.FranchiseItem

/**
 * The title row of a group of items.
 */
internal class FranchiseHeaderItem(val franchise: FranchiseItem<*>) : PackageRow(2) {
    val title: String? = franchise.title
    val description: String? = franchise.description
}
