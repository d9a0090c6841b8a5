package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.ContentItem
import flipboard.gui.section.HeaderItem
import flipboard.gui.section.ListItem
import flipboard.gui.section.SectionAdapter
import flipboard.gui.section.SectionLauncher
import flipboard.model.flapresponse.ContentGuideResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import rx.Subscription
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * The search panel: a search box and the sections the server finds for what is typed, in a group
 * per kind. Tapping a section opens it, or, when pickSection is set, hands it to onSectionPicked.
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
    private val adapter = SectionAdapter()
    private val imageSize = activity.resources.getDimensionPixelSize(R.dimen.list_item_icon_size)
    private val queries = PublishSubject.create<String>()
    private val subscription: Subscription

    init {
        val results: RecyclerView = view.findViewById(R.id.search_panel_results)
        results.layoutManager = LinearLayoutManager(activity)
        results.adapter = adapter
        // Each pause in typing searches once; a newer query drops the answer to an older one.
        subscription = queries.debounce(300, TimeUnit.MILLISECONDS)
                .switchMap { query ->
                    if (query.isBlank()) {
                        Observable.just(ContentGuideResponse())
                    } else {
                        FlipboardManager.instance.service.client.search(query.trim()).subscribeOnIo()
                                .onErrorReturn { ContentGuideResponse() }
                    }
                }
                .observeOnMainThread()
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
    }

    /** Stops searching; the panel shows no later answers. */
    fun stop() {
        subscription.unsubscribe()
    }

    private fun showResults(response: ContentGuideResponse) {
        val items = ArrayList<ListItem>()
        for (group in response.groups) {
            items.add(HeaderItem(group.title))
            items.addAll(group.sections.map { link ->
                val section = FlipboardManager.instance.user.getSection(link.remoteid, link.feedType, link.title, link.service, link.getImage())
                ContentItem(
                        title = link.title,
                        description = link.description,
                        attribution = link.service,
                        image = link.image,
                        imageSize = imageSize,
                        circular = link.feedType == "profile",
                        openItem = {
                            if (pickSection) {
                                onSectionPicked?.invoke(section)
                            } else {
                                SectionLauncher.Factory.forSection(section).launch(activity, "search")
                            }
                        }
                )
            })
        }
        adapter.items = items
        adapter.notifyDataSetChanged()
    }
}
