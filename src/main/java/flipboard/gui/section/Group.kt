package flipboard.gui.section

import flipboard.model.FeedItem

/**
 * Items shown together on one page of a section.
 */
class Group(val items: List<FeedItem>)
