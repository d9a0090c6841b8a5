/*
 * A comment-list header row of the LOCAL_COMMENTARY_HEADER view type that holds a feed item and an
 * optional section.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem
import flipboard.service.Section

class LocalCommentaryHeaderItem(val section: Section?, val item: FeedItem) : CommentItem(ViewType.LOCAL_COMMENTARY_HEADER)
