/*
 * Clickable "section" item pointing to a ValidSectionLink, with feed type, optional image and
 * author fields delegated to AuthorCore.
 */
package flipboard.model

class SectionLinkItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val sectionLink: ValidSectionLink,
    val feedType: String,
    val image: ValidImage?,
    val author: AuthorCore
) : ValidClickableItem<T>("section", core, sourceUrl, null), AuthorInterface by author
