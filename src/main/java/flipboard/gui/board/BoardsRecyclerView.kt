package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.ViewGroup
import flipboard.app.R
import flipboard.io.FavoritesRepository
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ActionListItemHolder
import flipboard.util.bindTo

/**
 * What the user can put on the home carousel as a board: the boards the user made that are not
 * there yet, then the topics the user follows that no page shows. A tap tells onTopicSelected.
 */
class BoardsRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    /** A board the user has already made, to open rather than make. */
    class CustomBoardInfo(board: TocSection) : TopicInfo() {
        init {
            remoteid = board.remoteid
            title = board.title
            feedType = board.feedType
            service = board.service
        }
    }

    var onTopicSelected: ((TopicInfo) -> Unit)? = null

    private var topics: List<TopicInfo> = emptyList()

    private class TopicHolder(val row: ActionListItemHolder) : ViewHolder(row.itemView)

    init {
        layoutManager = LinearLayoutManager(context)
        adapter = object : Adapter<TopicHolder>() {
            override fun getItemCount() = topics.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = TopicHolder(ActionListItemHolder(parent))

            override fun onBindViewHolder(holder: TopicHolder, position: Int) {
                val topic = topics[position]
                holder.row.titleView.text = topic.title
                holder.row.descriptionView.setText(if (topic is CustomBoardInfo) R.string.board_description else R.string.topic_description)
                holder.row.itemView.setOnClickListener { onTopicSelected?.invoke(topic) }
            }
        }
    }

    /**
     * Lists the topics the user follows at once, and the user's boards once the server has sent
     * them.
     */
    fun load() {
        val favorites = FavoritesRepository.getFavoriteSections()
        val followedTopics = FlipboardManager.instance.user.sections
                .filter { section -> section.info.feedType == "topic" && favorites.none { it.isSameSection(section) } }
                .map { section ->
                    TopicInfo().apply {
                        remoteid = section.info.remoteid
                        title = section.feedTitle
                        feedType = section.info.feedType
                        service = section.info.service
                    }
                }
        setTopics(followedTopics)
        FlipboardManager.instance.flapClient.network.getBoards(null)
                .subscribeOnIo()
                .observeOnMainThread()
                .bindTo(this)
                .subscribe({ response ->
                    val boards = response.results.filter { board -> favorites.none { it.matchesId(board.remoteid) } }
                    setTopics(boards.map { CustomBoardInfo(it) } + followedTopics)
                }, {})
    }

    private fun setTopics(newTopics: List<TopicInfo>) {
        topics = newTopics
        adapter?.notifyDataSetChanged()
    }
}
