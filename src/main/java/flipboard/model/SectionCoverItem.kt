/*
 * Data class for a "sectionCover" ValidItem with title, optional image and description, and author
 * fields delegated to AuthorCore.
 */
package flipboard.model

data class SectionCoverItem<T>(
    override val core: ItemCore<T>,
    val title: String,
    val image: ValidImage?,
    val description: String?,
    val author: AuthorCore
) : ValidItem<T>("sectionCover", core, null), AuthorInterface by author
