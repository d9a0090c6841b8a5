package flipboard.model

/**
 * A group of items shown together under a title, as a list when isList.
 */
class FranchiseItem<T>(
    core: ItemCore<T>,
    val title: String?,
    val items: List<ValidItem<FeedItem>>,
    val link: ValidSectionLink?,
    val isList: Boolean,
    val description: String?,
    val style: String?
) : ValidItem<T>(ValidItem.TYPE_GROUP, core, null)
