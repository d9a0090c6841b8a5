/*
 * Shows an item's comment thread as a list of rows and lets the user post a reply with mentions.
 * load fetches comments a page at a time, appends them to comments and keeps the latest page
 * result, while posted holds replies sent from this screen. Every change goes through showRows,
 * which rebuilds the whole rows list from that state and refreshes the adapter. The adapter maps
 * each row type to a holder. Comments from muted users stay out of the list until the
 * hidden-comments row is tapped.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.gui.bindView
import flipboard.gui.comments.CommentItem
import flipboard.gui.comments.CommentItemSource
import flipboard.gui.comments.HiddenCommentOverflowItem
import flipboard.gui.comments.LocalCommentaryHeaderItem
import flipboard.gui.comments.QuoteItem
import flipboard.gui.comments.RelatedMagazinesItem
import flipboard.gui.comments.ReplyToThreadButtonItem
import flipboard.gui.comments.ThreadOverflowItem
import flipboard.gui.comments.ViewType
import flipboard.gui.comments.viewholders.HiddenCommentsViewHolder
import flipboard.gui.comments.viewholders.LoadMoreViewHolder
import flipboard.iterators.Json
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log

/**
 * The comments of an item, a page at a time, and a field to post one with @mentions. Comments of
 * muted people stay behind a row that shows them.
 */
class CommentsActivity : FlipboardActivity(), LoadMoreViewHolder.LoadMoreListener, HiddenCommentsViewHolder.HiddenCommentsListener {

    override val pageName: String get() = "social_card"

    private val list: RecyclerView by bindView(R.id.comments_list)
    private val compose: View by bindView(R.id.comments_compose)
    private val input: FLMentionEditText by bindView(R.id.comments_input)
    private val send: Button by bindView(R.id.comments_send)

    /**
     * Looked up among the signed-in user's sections by the intent's section id.
     */
    private var section: Section? = null
    private lateinit var item: FeedItem
    /** The last page's result: its pageKey asks for more, its count is of all comments. */
    private var result: CommentaryResult.Item? = null
    /**
     * Comments from the server in page order; pages are only appended, never replaced.
     */
    private val comments = ArrayList<Commentary>()
    /**
     * Replies sent from this screen, listed after the loaded comments.
     */
    private val posted = ArrayList<Commentary>()
    /**
     * Once set by tapping the hidden row, muted users' comments stay shown for the rest of the
     * screen's life.
     */
    private var showHidden = false
    /**
     * Whether the compose field shows; the reply row flips it.
     */
    private var composing = true
    private val rows = ArrayList<CommentItem>()
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        section = FlipboardManager.instance.user.findSectionByRemoteId(intent.getStringExtra("extra_section_id"))
        // Without the section or the item, the screen finishes before any layout is set.
        item = section?.findItemById(intent.getStringExtra("extra_current_item")) ?: return finish()
        setContentView(R.layout.comments_activity)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        input.addMentionWatcher(this, "flipboard", CommentItemSource(item))
        send.setOnClickListener { post() }
        showRows()
        // A null page key asks for the first page.
        load(null)
        // Refreshes the item's own commentary, the source of the related-magazines row, then
        // rebuilds the rows.
        FlipboardManager.instance.getCommentary(listOf(item.itemActivityId)) {
            item.setNewCommentary(it)
            showRows()
        }
    }

    private fun load(pageKey: String?) {
        FlipboardManager.instance.flapClient.api.getComments(item.itemActivityId, pageKey).subscribeOnIo().observeOnMainThread().subscribe({ reply ->
            reply.items?.firstOrNull()?.let {
                result = it
                comments.addAll(it.commentary)
                // A page with no further key is the last one, and reaching it drops the locally
                // posted replies, so from then on only the loaded comments are listed.
                if (it.pageKey == null) posted.clear()
            }
            // Rebuilt even when the reply has no items; the rebind also hides the load-more
            // spinner.
            showRows()
        }, { log.warn("comments of %s failed: %s", item.id, it) })
    }

    private fun post() {
        // The mentions picked in the field go as JSON beside the trimmed result of
        // getStrippedText.
        val mentions = Json.toJson(input.getMentions())
        FlipboardManager.instance.flapClient.api.reply(item.itemActivityId, input.getStrippedText().trim(), mentions).subscribeOnIo().observeOnMainThread().subscribe({ reply ->
            if (reply.success && reply.result != null) {
                input.text.clear()
                posted.add(reply.result)
                // Keeps the total in step so the reply count and the remaining count are right
                // without a reload; before any page loads, result is null and nothing changes.
                result?.commentCount = (result?.commentCount ?: 0) + 1
                showRows()
            } else {
                Toast.makeText(this, R.string.comments_post_failed, Toast.LENGTH_SHORT).show()
            }
        }, { Toast.makeText(this, R.string.comments_post_failed, Toast.LENGTH_SHORT).show() })
    }

    /** Builds the rows from what is loaded: header, magazines, comments, hidden ones, more, reply. */
    private fun showRows() {
        rows.clear()
        rows.add(LocalCommentaryHeaderItem(section, item))
        // Takes the magazine links from every commentary entry of the item and turns each into a
        // Magazine that carries only a title and a remote id.
        val magazines = item.commentary.commentary.flatMap { it.sectionLinks ?: emptyList<FeedSectionLink>() }
                .filter { it.type == FeedSectionLink.TYPE_MAGAZINE }
                .map { link -> Magazine().apply { title = link.title; remoteid = link.remoteid } }
        if (magazines.isNotEmpty()) {
            rows.add(RelatedMagazinesItem(magazines))
        }
        val user = FlipboardManager.instance.user
        // Only loaded comments are checked for muting, so replies posted here are never hidden;
        // the filter below compares by equality and drops each hidden comment wherever it appears.
        val hidden = if (showHidden) emptyList() else comments.filter { user.isMuted(it.userid) }
        (comments + posted).filter { it !in hidden }.forEach { rows.add(QuoteItem(it, item)) }
        val current = result
        // Until the first page arrives the list holds only the header and the magazines, with no
        // reply row.
        if (current != null) {
            if (hidden.isNotEmpty()) {
                rows.add(HiddenCommentOverflowItem(current, hidden))
            }
            if (current.pageKey != null) {
                // The number not yet on screen: with 25 in total, 10 loaded and 1 posted, the row
                // shows 14 more.
                rows.add(ThreadOverflowItem(current.commentCount - comments.size - posted.size))
            }
            rows.add(ReplyToThreadButtonItem(item, current.commentCount, composing))
        }
        // The compose field follows the composing flag on every rebuild.
        compose.visibility = if (composing) View.VISIBLE else View.GONE
        adapter.notifyDataSetChanged()
    }

    override fun onLoadMore(viewHolder: LoadMoreViewHolder) {
        viewHolder.progressBar.visibility = View.VISIBLE
        // The page key comes from the result handed to the holder when it was bound.
        load(viewHolder.item?.pageKey)
    }

    override fun onShowHiddenComments(item: HiddenCommentOverflowItem) {
        showHidden = true
        showRows()
    }

    private class TextHolder(view: TextView) : RecyclerView.ViewHolder(view)

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = rows.size

        /**
         * The ordinal of the row's ViewType serves as the view type and is turned back into the
         * enum in onCreateViewHolder.
         */
        override fun getItemViewType(position: Int) = rows[position].viewType.ordinal

        /**
         * Only the hidden-comments and load-more rows get their own holders; every other row type
         * is a plain TextView with padding.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (ViewType.values()[viewType]) {
            ViewType.HIDDEN_COMMENT_OVERFLOW -> HiddenCommentsViewHolder(this@CommentsActivity,
                    LayoutInflater.from(parent.context).inflate(HiddenCommentsViewHolder.layoutId, parent, false))
            ViewType.THREAD_OVERFLOW -> LoadMoreViewHolder(this@CommentsActivity,
                    LayoutInflater.from(parent.context).inflate(R.layout.commentary_viewholder_load_more, parent, false))
            else -> TextHolder(TextView(parent.context).apply {
                val space = resources.getDimensionPixelSize(R.dimen.item_space)
                setPadding(space, space, space, space)
            })
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            when (row) {
                is HiddenCommentOverflowItem -> (holder as HiddenCommentsViewHolder).run {
                    overflowCountTextView.text = row.hiddenCommentsList.size.toString()
                    itemView.setOnClickListener(HiddenCommentsViewHolder.HiddenCommentsClickListener(this, row))
                }
                is ThreadOverflowItem -> (holder as LoadMoreViewHolder).run {
                    remainderDisplay.text = getString(R.string.comments_more_format, row.overflowCount)
                    progressBar.visibility = View.GONE
                    // Hands the latest result to the holder so that onLoadMore can ask for its
                    // next page.
                    item = result
                }
                else -> (holder.itemView as TextView).run {
                    // Holders are recycled, so a click listener left from a reply row is cleared
                    // before the text is bound.
                    setOnClickListener(null)
                    text = when (row) {
                        is LocalCommentaryHeaderItem -> listOfNotNull(row.item.title ?: row.item.text, row.section?.title).joinToString("\n")
                        is RelatedMagazinesItem -> getString(R.string.comments_in_magazines_format, row.relatedMagazineList.joinToString { it.title })
                        is QuoteItem -> "${row.quote.authorDisplayName ?: row.quote.authorUsername ?: ""}: ${row.quote.text ?: ""}"
                        is ReplyToThreadButtonItem -> getString(R.string.comments_reply_format, row.replyCount)
                        else -> ""
                    }
                    if (row is ReplyToThreadButtonItem) {
                        // A new item carries the flipped flag.
                        setOnClickListener {
                            // Flips compose relative to the state this row was built with, then
                            // rebuilds the rows so that a new reply row carries the new state.
                            composing = !row.expanded
                            showRows()
                            if (composing) input.requestFocus()
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val log = Log.get("comments")

        /**
         * The section is passed by its feed's remote id, which onCreate matches against the user's
         * sections.
         */
        @JvmStatic
        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String?, openedFromLink: Boolean): Intent =
                Intent(context, CommentsActivity::class.java)
                        .putExtra("extra_section_id", section.feed.remoteid)
                        .putExtra("extra_current_item", item.id)
                        .putExtra("flipboard_nav_from", navFrom)
                        .putExtra("extra_opened_from_link", openedFromLink)
    }
}
