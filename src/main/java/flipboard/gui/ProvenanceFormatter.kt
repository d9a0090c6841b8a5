package flipboard.gui

import android.content.Context
import flipboard.app.R
import flipboard.model.FeedItem

/**
 * The line that tells who liked or shared an item and how many comments it has, such as
 * "Liked by Ann, Bo · 3 comments"; empty when it has none.
 */
object ProvenanceFormatter {
    @JvmStatic
    fun format(context: Context, item: FeedItem): String {
        fun names(type: String) = item.commentary.commentary.filter { it.type == type }.mapNotNull { it.authorDisplayName }.joinToString(", ")
        val parts = ArrayList<String>()
        names("like").takeIf { it.isNotEmpty() }?.let { parts.add(context.getString(R.string.provenance_liked_by_format, it)) }
        names("share").takeIf { it.isNotEmpty() }?.let { parts.add(context.getString(R.string.provenance_shared_by_format, it)) }
        if (item.commentary.commentCount > 0) {
            parts.add(context.resources.getQuantityString(R.plurals.provenance_comments_format, item.commentary.commentCount, item.commentary.commentCount))
        }
        return parts.joinToString(" · ")
    }
}
