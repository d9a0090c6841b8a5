package flipboard.model

/**
 * An item that opens its sourceUrl when tapped.
 */
abstract class ValidClickableItem<T>(
    type: String,
    core: ItemCore<T>,
    val sourceUrl: String,
    extra: Any? = null
) : ValidItem<T>(type, core, extra)
