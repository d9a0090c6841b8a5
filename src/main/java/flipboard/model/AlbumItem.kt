/*
 * Clickable item of type "album" with no extra payload beyond core and sourceUrl.
 */
package flipboard.model

class AlbumItem<T>(
    core: ItemCore<T>,
    sourceUrl: String
) : ValidClickableItem<T>("album", core, sourceUrl, null)
