/*
 * Base of every package row; viewType picks which view holder renders it.
 */
package flipboard.curatedpackage

abstract class PackageRow(
        internal val viewType: Int)
