/*
 * Fetches the magazine document through NetworkCache, cuts it into <section> pieces with a regex
 * and shows each piece as a web view page in a ViewPager. The pages list backs the pager's
 * adapter, insertPageAt adds further views to it, and pagerState counts all pages.
 * pageLoadObservable replays the load outcome, so late subscribers still get this view or the
 * error. Page changes are reported through FlipUtil.Flips to the nearest FlipPager parent.
 */
package flipboard.gui.item

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import flipboard.activities.FlipboardActivity
import flipboard.activities.section
import flipboard.app.flipping.FlipPage
import flipboard.app.flipping.FlipUtil
import flipboard.app.flipping.FlipPager
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.observeOnMainThread
import flipboard.util.ArticleIntents
import flipboard.util.ArticleWebViewClient
import flipboard.util.Log
import flipboard.util.NetworkCache
import okhttp3.HttpUrl
import rx.Observable
import rx.subjects.ReplaySubject

/**
 * An article as the pages of its magazine (its flipmag): the document at the item's
 * sourceMagazineURL, each of whose <section>s is a page. The user flips through the pages, which
 * count as flips of the FlipPager around this page; links leave the magazine.
 */
class FlipmagDetailView(context: Context, private val item: FeedItem, magazineAPIKey: String?) : FrameLayout(context), FlipPage {
    /** The pages, counting those added after the magazine's own. */
    class PagerState {
        /**
         * Raised by the number of magazine sections once loaded, and by one for each inserted
         * page.
         */
        var pageCount = 0

        fun incrementPageCount() {
            pageCount++
        }
    }

    val pagerState = PagerState()
    private val pages = ArrayList<View>()
    private val pager = ViewPager(context)
    private val loaded = ReplaySubject.create<FlipmagDetailView>()
    /**
     * Requires sourceMagazineURL; a partner_id query parameter is added when a key is given, and
     * the resulting string is both what is fetched and every page's base URL.
     */
    private val url = HttpUrl.get(FlipboardManager.instance.prepareUrl(item.sourceMagazineURL!!)).newBuilder()
            .apply { if (magazineAPIKey != null) addQueryParameter("partner_id", magazineAPIKey) }.build().toString()

    /** This view, once its pages are in. */
    val pageLoadObservable: Observable<FlipmagDetailView> = loaded

    val currentPage: Int get() = pager.currentItem

    val pageCount: Int get() = pagerState.pageCount

    init {
        addView(pager)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = pages.size

            override fun instantiateItem(container: ViewGroup, position: Int): Any = pages[position].also { container.addView(it) }

            override fun destroyItem(container: ViewGroup, position: Int, page: Any) = container.removeView(page as View)

            override fun isViewFromObject(view: View, page: Any) = view === page

            // Views no longer in pages get POSITION_NONE so the pager drops them; the others
            // report their current index, which shifts after an insert.
            override fun getItemPosition(page: Any) = pages.indexOf(page).let { if (it < 0) POSITION_NONE else it }
        }
        // The parent FlipPager is looked up at each page change rather than held.
        pager.addOnPageChangeListener(FlipUtil.Flips({ ActivityUtils.findParent(this, FlipPager::class.java) }, { this }))
        NetworkCache.observeBytes(url).observeOnMainThread().subscribe({ response ->
            val magazinePages = Regex("<section[\\s\\S]*?</section>").findAll(String(response.first)).map { page(it.value) }.toList()
            pages.addAll(magazinePages)
            pagerState.pageCount += magazinePages.size
            pager.adapter!!.notifyDataSetChanged()
            // The view is emitted and then completed, and the ReplaySubject replays both to later
            // subscribers.
            loaded.onNext(this)
            loaded.onCompleted()
        }, { error ->
            Log.mainLog.warn("flipmag %s failed: %s", url, error)
            // The error ends the load, and every subscriber, present or later, receives it.
            loaded.onError(error)
        })
    }

    override fun getView(): View = this

    override fun getChild(): View = this

    /** Puts view (an ad) in as the page at index. */
    fun insertPageAt(index: Int, view: View) {
        // An index past the end appends: index 9 with 3 pages puts the view at 3.
        pages.add(Math.min(index, pages.size), view)
        pagerState.incrementPageCount()
        pager.adapter!!.notifyDataSetChanged()
    }

    private fun page(html: String) = FLWebView(context).apply {
        webViewClient = object : ArticleWebViewClient(context, item) {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Only URLs the base client does not handle are opened, with "flipmag" as their
                // source; returning true keeps the page's own web view from navigating.
                if (!super.shouldOverrideUrlLoading(view, url)) {
                    // Takes the view's context to be the activity showing it.
                    val activity = context as FlipboardActivity
                    ArticleIntents.openUrl(activity, activity.section, url, "flipmag")
                }
                return true
            }
        }
        // The magazine URL is the base, so relative links and assets in a section resolve against
        // it.
        loadDataWithBaseURL(url, html, "text/html", "utf-8", null)
    }
}
