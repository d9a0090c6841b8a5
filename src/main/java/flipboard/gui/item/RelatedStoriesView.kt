package flipboard.gui.item

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.flipping.DetailPage
import flipboard.app.flipping.FlipPage
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ArticleIntents

/**
 * The page after an article: stories related to it, each of which opens on a tap.
 */
class RelatedStoriesView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    companion object {
        /** The page of items under title; a tapped item is added to section and opened. */
        @JvmStatic
        fun create(activity: Activity, title: String?, items: List<FeedItem>, section: Section?, fromItem: FeedItem?, navFrom: String?): FlipPage {
            val view = View.inflate(activity, R.layout.related_stories, null) as RelatedStoriesView
            view.findViewById<TextView>(R.id.related_stories_title).text = title
            for (item in items) {
                val row = View.inflate(activity, R.layout.related_story, null) as TextView
                row.text = item.title
                row.setOnClickListener {
                    if (section != null && section.findItemById(item.id) == null) {
                        section.addItems(listOf(item))
                    }
                    activity.startActivity(ArticleIntents.newIntentForArticle(activity, item.id, section?.remoteid, true, navFrom))
                }
                view.addView(row)
            }
            return DetailPage(view)
        }
    }
}
