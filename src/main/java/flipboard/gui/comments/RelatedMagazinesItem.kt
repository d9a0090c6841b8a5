/*
 * A comment-list row of the RELATED_MAGAZINES view type that holds a list of magazines.
 */
package flipboard.gui.comments

import flipboard.model.Magazine

class RelatedMagazinesItem(val relatedMagazineList: List<Magazine>) : CommentItem(ViewType.RELATED_MAGAZINES)
