/*
 * "status" ValidItem carrying text, optional source URL and style, section links, and author
 * fields delegated to AuthorCore.
 */
package flipboard.model

class StatusItem<T>(
    core: ItemCore<T>,
    val sourceUrl: String?,
    val text: String,
    val sectionLinks: List<ValidSectionLink>,
    val author: AuthorCore,
    val style: String?
) : ValidItem<T>("status", core, null), AuthorInterface by author
