/*
 * Shows a TopicPickerList's rows in a vertical RecyclerView, one row view per Row holding a chip
 * per topic. The list must be attached through topicPickerList before the public calls do
 * anything, as each returns early without it; attaching it also hands the list measureTopic so it
 * can size chips when filling rows. setTopics, enterSearchMode and exitSearchMode change the
 * list's rows and display state, and the list's setDisplayState redraws through the adapter it was
 * given. Taps flip selection on the list's own copy of a topic and report the selected set to the
 * listener.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.model.TopicInfo

/**
 * Topics in rows of tappable chips; a tap chooses a topic or takes it back. While searching it
 * shows the search results instead, and a result tapped joins the topics.
 */
class TopicPickerCloud @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    /**
     * Called on every tap, with the selected topics keyed by remote id and the topic tapped.
     */
    interface OnSelectedTopicsChangedListener {
        fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo)
    }

    /**
     * Layout inflated for every row view; it has to be set before the first rows are created.
     */
    var rowLayoutId = 0
    val topicAdapter = TopicAdapter()
    var topicPickerList: TopicPickerList? = null
        set(value) {
            field = value
            // Gives the list this cloud's measuring, so rows are filled by real chip widths
            // instead of the default 0.
            value?.topicWidth = ::measureTopic
        }
    private var listener: OnSelectedTopicsChangedListener? = null

    init {
        layoutManager = LinearLayoutManager(context)
    }

    /**
     * Typed as TopicAdapter, so callers get it without a cast.
     */
    override fun getAdapter(): TopicAdapter = topicAdapter

    fun setOnSelectedTopicsChangedListener(listener: OnSelectedTopicsChangedListener) {
        this.listener = listener
    }

    /** Adds the topics not shown yet, after those already shown. */
    fun setTopics(topics: List<TopicInfo>) {
        val list = topicPickerList ?: return
        // Topics whose remoteid is already in the list are skipped: with [a, b] shown and [b, c]
        // given, the list becomes [a, b, c].
        topics.filter { topic -> list.topics.none { it.remoteid == topic.remoteid } }.forEach { list.topics.add(it) }
        // While searching, new topics are stored but not laid out; exitSearchMode lays them out
        // later.
        if (list.displayState == TopicPickerList.DisplayState.TOPICS) {
            list.layOutTopics()
            list.setDisplayState(TopicPickerList.DisplayState.TOPICS)
        }
    }

    /** Shows no topics, until search results come. */
    fun enterSearchMode() {
        val list = topicPickerList ?: return
        // Empty rows make getItemCount 0, so the cloud is blank until result rows are set.
        list.rows.clear()
        list.setDisplayState(TopicPickerList.DisplayState.SEARCH)
    }

    fun exitSearchMode() {
        val list = topicPickerList ?: return
        // Rows are rebuilt from all the topics, so any topic added during the search now appears
        // too.
        list.layOutTopics()
        list.setDisplayState(TopicPickerList.DisplayState.TOPICS)
    }

    private fun measureTopic(topic: TopicInfo): Int {
        val view = topicView(this, topic)
        // Both measure specs are unspecified, so the width is the chip's natural width for its
        // text, not bounded by the row.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        return view.measuredWidth
    }

    private fun topicView(parent: ViewGroup, topic: TopicInfo): TextView {
        // Needs topicPickerList attached, and viewLayout must inflate to a TextView.
        val view = LayoutInflater.from(context).inflate(topicPickerList!!.viewLayout, parent, false) as TextView
        view.text = topic.title
        view.isSelected = topic.isSelected
        return view
    }

    /**
     * A quasi-topic is only reported; any other topic is chosen or taken back, the one shown
     * with the same remoteid standing for it.
     */
    private fun onTopicTapped(topic: TopicInfo) {
        val list = topicPickerList ?: return
        // A search result not shown yet is added as selected; one already shown has the shown copy
        // toggled and the tapped copy set to match.
        if (!topic.isQuasiTopic) {
            val shown = list.topics.firstOrNull { it.remoteid == topic.remoteid }
            if (shown == null) {
                topic.isSelected = true
                list.topics.add(topic)
            } else {
                shown.isSelected = !shown.isSelected
                topic.isSelected = shown.isSelected
            }
            // Every row is rebound, since any chip may now look different.
            topicAdapter.notifyDataSetChanged()
        }
        // The listener hears of quasi-topics as well, with the selection left unchanged.
        listener?.onSelectedTopicsChanged(list.selectedTopicsById, topic)
    }

    /** A row of the list per item. */
    inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * With no list attached there are no rows.
         */
        override fun getItemCount(): Int = topicPickerList?.rows?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(rowLayoutId, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The row layout's root must be a ViewGroup; a recycled row is emptied before this
            // position's chips are added.
            val row = holder.itemView as ViewGroup
            row.removeAllViews()
            for (topic in topicPickerList!!.rows[position].topics) {
                val view = topicView(row, topic)
                view.setOnClickListener { onTopicTapped(topic) }
                row.addView(view)
            }
        }
    }
}
