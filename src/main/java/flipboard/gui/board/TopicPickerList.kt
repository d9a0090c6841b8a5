package flipboard.gui.board

import android.support.v7.widget.RecyclerView
import flipboard.model.TopicInfo
import java.util.ArrayList

/**
 * What a TopicPickerCloud shows: its topics laid out in rows no wider than maxWidth (each row a
 * rowLayout holding a viewLayout per topic) or, while searching, the rows of search results.
 */
class TopicPickerList(private val adapter: RecyclerView.Adapter<*>, private val maxWidth: Int, val rowLayout: Int, val viewLayout: Int) {
    enum class DisplayState { TOPICS, SEARCH, SEARCH_RESULTS }

    class Row {
        val topics = ArrayList<TopicInfo>()
    }

    /** The topics of the cloud, in the order they came. */
    val topics = ArrayList<TopicInfo>()
    val rows: MutableList<Row> = ArrayList()
    var displayState = DisplayState.TOPICS
        private set

    /** The width a topic's view takes; set by the cloud that shows this list. */
    var topicWidth: (TopicInfo) -> Int = { 0 }

    val selectedTopicsById: Map<String, TopicInfo>
        get() = topics.filter { it.isSelected }.associateBy { it.remoteid }

    /**
     * Moves topics from the front of remaining into row, at most maxPerRow of them, while they
     * fit in maxWidth; a row takes its first topic whatever its width.
     */
    fun fillRow(row: Row, remaining: ArrayList<TopicInfo>, maxPerRow: Int) {
        var width = 0
        while (remaining.isNotEmpty() && row.topics.size < maxPerRow) {
            val topicWidth = topicWidth(remaining[0])
            if (row.topics.isNotEmpty() && width + topicWidth > maxWidth) break
            width += topicWidth
            row.topics.add(remaining.removeAt(0))
        }
    }

    /** Lays all the topics out in rows, as many to a row as fit. */
    fun layOutTopics() {
        rows.clear()
        val remaining = ArrayList(topics)
        while (remaining.isNotEmpty()) {
            val row = Row()
            fillRow(row, remaining, Int.MAX_VALUE)
            rows.add(row)
        }
    }

    fun setDisplayState(state: DisplayState) {
        displayState = state
        adapter.notifyDataSetChanged()
    }
}
