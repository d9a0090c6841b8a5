/*
 * Read-only contract exposing a wrapped T plus metadata; id is declared non-null.
 */
package flipboard.model

interface CoreInterface<T> {
    val legacyItem: T
    val dateCreated: Long?
    val service: String?
    val id: String
    val displaySize: ValidItem.Size?
    val contentQuality: String?
}
