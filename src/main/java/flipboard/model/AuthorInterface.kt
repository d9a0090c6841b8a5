/*
 * Nullable author fields: display name, username, section link and image.
 */
package flipboard.model

interface AuthorInterface {
    val authorDisplayName: String?
    val authorSectionLink: ValidSectionLink?
    val authorImage: ValidImage?
    val authorUsername: String?
}
