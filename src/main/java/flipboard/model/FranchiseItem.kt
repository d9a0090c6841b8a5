package flipboard.model

/**
 * A group of items shown together under a title, numbered when numbered.
 */
class FranchiseItem<T>(
    core: ItemCore<T>,
    val title: String?,
    val items: List<ValidItem<FeedItem>>,
    val sectionLink: ValidSectionLink?,
    val numbered: Boolean,
    val description: String?,
    val style: String?
) : ValidItem<T>(ValidItem.TYPE_GROUP, core, null)
