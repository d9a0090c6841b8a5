package flipboard.gui.comments

import android.content.Context
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import rx.functions.Func1

/**
 * The item whose comments are shown; its commenters are offered as mentions.
 */
class CommentItemSource(val feedItem: FeedItem?) {

    /** Comments whose author's user name or display name starts with name, ignoring case. */
    class AuthorFilter(private val name: String) : Func1<Commentary, Boolean> {
        override fun call(commentary: Commentary): Boolean = commentary.userid != null &&
                (commentary.authorUsername?.startsWith(name, true) == true || commentary.authorDisplayName?.startsWith(name, true) == true)
    }

    /** The comment's author as a person to mention, found by searchTerm. */
    class AuthorMapper(private val avatarSize: Int, private val searchTerm: String, private val context: Context) : Func1<Commentary, SearchResultItem> {
        override fun call(commentary: Commentary): SearchResultItem = SearchResultItem().apply {
            title = commentary.authorDisplayName ?: commentary.authorUsername ?: ""
            description = commentary.authorUsername?.let { "@$it" }
            feedType = SearchResultItem.FEED_TYPE_PROFILE
            service = commentary.service
            userid = commentary.userid
            searchTerm = this@AuthorMapper.searchTerm
        }
    }
}
