package flipboard.gui.search

import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.SearchResponse
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ArticleIntents
import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * The search panel: a search box and what the server finds for what is typed, in the tabs of a
 * SearchPagerAdapter (top results, then one tab per category). Tapping a section opens it, or,
 * when pickSection is set, hands it to onSectionPicked; tapping a story or a post opens its page.
 */
class SearchPresenter(
        private val activity: FlipboardActivity,
        container: ViewGroup?,
        searchTerm: String?,
        private val pickSection: Boolean,
        private val onSectionPicked: ((Section) -> Unit)?
) {
    constructor(activity: FlipboardActivity, container: ViewGroup?) : this(activity, container, null, false, null)

    constructor(activity: FlipboardActivity, searchTerm: String?, pickSection: Boolean, onSectionPicked: ((Section) -> Unit)?)
            : this(activity, null, searchTerm, pickSection, onSectionPicked)

    val view: View = LayoutInflater.from(activity).inflate(R.layout.search_panel, container, false)
    private val input: EditText = view.findViewById(R.id.search_panel_input)
    private val pager: ViewPager = view.findViewById(R.id.search_panel_pager)
    private val pagerAdapter = SearchPagerAdapter(activity,
            seeMoreSearch = { category, _, _ -> showCategory(category) },
            seeMoreNavigate = { category -> showCategory(category) },
            seeMoreSocial = { _, _ -> showCategory("social") },
            onItemClickedInTab = { position, item -> openResult(position, item) },
            onSocialMoreItemClicked = { url -> ArticleIntents.openUrl(activity, null, url, NAV_FROM) },
            // The server's answer holds every result, so there is no next page to load.
            reachEndOfList = {})
    private val queries = PublishSubject.create<String>()
    private val subscription: Subscription
    private var term = ""
    private var searchStart = 0L
    private var trace: Trace? = null

    init {
        pager.adapter = pagerAdapter
        view.findViewById<TabLayout>(R.id.search_panel_tabs).setupWithViewPager(pager)
        // Each pause in typing searches once; a newer query drops the answer to an older one.
        subscription = queries.debounce(300, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .switchMap { query -> search(query.trim()) }
                .subscribe { showResults(it) }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                queries.onNext(s.toString())
            }
        })
        if (searchTerm != null) initialize(searchTerm)
    }

    /** Puts searchTerm, when given, in the box, which searches it, and focuses the box. */
    fun initialize(searchTerm: String?) {
        if (searchTerm != null) input.setText(searchTerm)
        input.requestFocus()
        SearchUsageTracker.trackEnterSearchBar()
    }

    /** Stops searching; the panel shows no later answers. */
    fun stop() {
        subscription.unsubscribe()
    }

    /** The server's answer for query, null when it failed; a blank query finds nothing. */
    private fun search(query: String): Observable<SearchResponse?> {
        term = query
        if (query.isEmpty()) return Observable.just(SearchResponse())
        setPages(List(6) { listOf(SearchLoadingItem()) })
        SearchUsageTracker.stateSubject.publish(SearchUsageTracker.SearchState.LoadingState())
        searchStart = System.currentTimeMillis()
        trace = FirebasePerformance.startTrace("search")
        return FlipboardManager.instance.service.client.searchAll(query).subscribeOnIo()
                .map<SearchResponse?> { it }
                .onErrorReturn { null }
                .observeOnMainThread()
    }

    /**
     * Each category's results go to its tab; the top tab shows the first few of each with a row
     * that leads to the rest. Social posts go under their service's header.
     */
    private fun showResults(response: SearchResponse?) {
        val results = response?.searchResultItems ?: emptyList()
        val pages = List(6) { ArrayList<SearchListItem>() }
        for (position in 1..4) {
            val category = SearchPagerAdapter.positionToCategory(position)!!
            val found = results.filter { it.feedType == category }.map { if (category == "story") StoryResultItem(it) else TopicResultItem(it) }
            if (found.isEmpty()) continue
            pages[position].addAll(found)
            addTopGroup(pages[0], CategoryHeaderItem(category, pagerAdapter.getPageTitle(position).toString()), found)
            if (found.size > TOP_COUNT) pages[0].add(MoreResultsItem(category, activity.getString(R.string.search_see_all), category))
        }
        for (social in response?.social ?: emptyList()) {
            val feed = social.section ?: continue
            val section = FlipboardManager.instance.user.getSection(feed.remoteid, feed.feedType, feed.title, feed.service, null)
            @Suppress("UNCHECKED_CAST")
            val posts = social.items.mapNotNull { it.toValidItem() as? PostItem<FeedItem> }.map { SectionPostItem(section, it) }
            if (posts.isEmpty()) continue
            pages[5].add(SocialHeaderItem(feed.title, false))
            pages[5].addAll(posts)
        }
        val socialPosts = pages[5].filterIsInstance<SectionPostItem>()
        if (socialPosts.isNotEmpty()) {
            addTopGroup(pages[0], SocialHeaderItem(pagerAdapter.getPageTitle(5).toString(), socialPosts.size > TOP_COUNT), socialPosts)
        }
        for (page in pages) {
            if (page.isNotEmpty()) page.add(SearchFooterItem())
        }
        setPages(pages)
        if (term.isEmpty()) return
        val state = if (response != null) SearchUsageTracker.SearchState.ResultsState(results, term) else SearchUsageTracker.SearchState.ErrorState()
        SearchUsageTracker.stateSubject.publish(state)
        SearchUsageTracker.trackReceive(term, input.text.toString(), results.size + socialPosts.size, "all", if (pages[0].isEmpty()) 0 else 1,
                NAV_FROM, System.currentTimeMillis() - searchStart, if (response != null) 1 else 0, trace)
    }

    private fun addTopGroup(top: MutableList<SearchListItem>, header: SearchListItem, found: List<SearchListItem>) {
        if (top.isNotEmpty()) top.add(SearchDividerItem())
        top.add(header)
        top.addAll(found.take(TOP_COUNT))
    }

    /** Gives each tab its rows, the shown tabs at once. */
    private fun setPages(pages: List<List<SearchListItem>>) {
        for (position in pages.indices) {
            pagerAdapter.pages[position] = pages[position]
            pagerAdapter.getAdapterAt(position)?.items = pages[position]
        }
    }

    private fun showCategory(category: String) {
        SearchUsageTracker.trackInteract(term, input.text.toString(), category)
        pager.currentItem = SearchPagerAdapter.categoryToPosition(category)
    }

    private fun openResult(position: Int, item: SearchResultItem) {
        SearchUsageTracker.trackNavigate(term, input.text.toString(), position, item, if (pager.currentItem == 0) 1 else 0,
                NAV_FROM, System.currentTimeMillis() - searchStart)
        if (item.feedType == "story") {
            item.sourceURL?.let { ArticleIntents.openUrl(activity, null, it, NAV_FROM) }
            return
        }
        val section = FlipboardManager.instance.user.getSection(item.remoteid as String, item.feedType, item.title, item.service, null)
        if (pickSection) {
            onSectionPicked?.invoke(section)
        } else {
            SectionLauncher.Factory.forSection(section).launch(activity, NAV_FROM)
        }
    }

    companion object {
        private const val NAV_FROM = "search"
        /** How many results of each category the top tab shows. */
        private const val TOP_COUNT = 3
    }
}
