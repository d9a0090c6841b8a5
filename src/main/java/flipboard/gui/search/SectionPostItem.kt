/*
 * Declares a search list row that pairs a `Section` with a `PostItem`; it passes typeId 9.
 */
package flipboard.gui.search

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section

class SectionPostItem(val section: Section, val postItem: PostItem<FeedItem>) : SearchListItem(9)
