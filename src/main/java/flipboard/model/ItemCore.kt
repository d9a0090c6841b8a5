/*
 * Immutable implementation of CoreInterface holding an item's id, its legacy item of type T and
 * display metadata.
 */
package flipboard.model

class ItemCore<T>(
    override val id: String,
    override val legacyItem: T,
    override val service: String?,
    override val dateCreated: Long?,
    override val contentQuality: String,
    override val displaySize: ValidItem.Size?
) : CoreInterface<T>
