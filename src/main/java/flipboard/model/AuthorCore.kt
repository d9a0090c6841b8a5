/*
 * Immutable value holder for an author's display name, section link, image and username.
 */
package flipboard.model

data class AuthorCore(
    override val authorDisplayName: String?,

    override val authorSectionLink: ValidSectionLink?,

    override val authorImage: ValidImage?,

    override val authorUsername: String?
) : AuthorInterface
