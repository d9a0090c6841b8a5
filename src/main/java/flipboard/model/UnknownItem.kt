package flipboard.model

/**
 * An item of a type this app does not know, kept so that it can still be opened.
 */
class UnknownItem<T>(core: ItemCore<T>, sourceUrl: String) : ValidClickableItem<T>(ValidItem.TYPE_UNKNOWN, core, sourceUrl)
