/*
 * Supplies the six tabs of the search pager, each one a vertical RecyclerView that shows one entry
 * of `pages`. `instantiateItem` takes a view from a pool or builds one, then hands it that tab's
 * list and records its adapter under the position. `destroyItem` undoes both steps, so
 * `getAdapterAt` only finds tabs that are currently instantiated. The companion maps result
 * categories to tab positions, with position 0 as the top tab, which has no category.
 */
package flipboard.gui.search

import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.SearchResultItem
import flipboard.toolbox.ObjectPool

class SearchPagerAdapter(private val activity: FlipboardActivity,
                         private val seeMoreSearch: (String, String, Int) -> Unit,
                         private val seeMoreNavigate: (String) -> Unit,
                         private val seeMoreSocial: (String, Int) -> Unit,
                         private val onItemClickedInTab: (Int, SearchResultItem) -> Unit,
                         private val onSocialMoreItemClicked: (String) -> Unit,
                         private val reachEndOfList: () -> Unit
) : PagerAdapter() {
    /**
     * Holds one list per tab, all empty at first; its size must stay equal to `getCount()`, or
     * `pages[position]` fails.
     */
    val pages: MutableList<List<SearchListItem>> = ArrayList<List<SearchListItem>>().apply {
        for (i in 0 until 6) {
            add(emptyList())
        }
    }
    /**
     * Holds RecyclerViews released in `destroyItem`, so `instantiateItem` can reuse them instead
     * of building new ones.
     */
    private var viewPool = ObjectPool<Class<*>>(1, 3)
    /**
     * Maps each instantiated tab position to its adapter; `getAdapterAt` returns null for any
     * other position.
     */
    private val activeViews = hashMapOf<Int, SearchResultAdapter>()

    fun getAdapterAt(position: Int) = activeViews[position]

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Obtain returns null when no view has been released yet, and a new one is built only in
        // that case.
        var view = viewPool.obtain(RecyclerView::class.java, RecyclerView::class.java)
        if (view == null) {
            view = RecyclerView(activity)
            view.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
            view.adapter = SearchResultAdapter(seeMoreSearch, seeMoreNavigate, seeMoreSocial, onItemClickedInTab, onSocialMoreItemClicked, reachEndOfList)
        }
        // The cast holds because every view in the pool was created in this method with a
        // `SearchResultAdapter`.
        val adapter = view.adapter as SearchResultAdapter
        // Items are assigned only here, so replacing `pages[i]` later does not reach a tab that is
        // already shown; use `getAdapterAt` for that.
        adapter.items = pages[position]
        // A reused view may keep the scroll offset from the tab it showed before.
        view.scrollToPosition(0)
        activeViews[position] = adapter
        container.addView(view)
        return view
    }

    override fun getPageTitle(position: Int): CharSequence {
        // Position 0, and any position outside 1 to 5, falls through to the top tab title.
        val titleId = when (position) {
            1 -> R.string.articles
            2 -> R.string.search_topics_tab
            3 -> R.string.search_magazines_tab
            4 -> R.string.search_people_tab
            5 -> R.string.search_social_tab
            else -> R.string.search_top_tab
        }
        return activity.resources.getString(titleId).toUpperCase()
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        activeViews.remove(position)
        // The object is the RecyclerView that `instantiateItem` returned, so it goes back into the
        // same pool key.
        viewPool.release(RecyclerView::class.java, `object`)
        container.removeView(`object` as View)
    }

    /**
     * Identity comparison works because `instantiateItem` returns the view itself as the page key.
     */
    override fun isViewFromObject(view: View, `object`: Any) = view === `object`

    override fun getCount() = 6

    companion object {
        /**
         * An unknown category gives -1, so check for it before indexing `pages`.
         */
        fun categoryToPosition(category: String) = when (category) {
            "social" -> 5
            "profile" -> 4
            "magazine" -> 3
            "story" -> 1
            "topic" -> 2
            else -> -1
        }
        /**
         * This is the inverse of `categoryToPosition`: "magazine" gives 3 and 3 gives "magazine",
         * while 0 gives null.
         */
        fun positionToCategory(position: Int) = when (position) {
            5 -> "social"
            4 -> "profile"
            3 -> "magazine"
            1 -> "story"
            2 -> "topic"
            else -> null
        }
    }
}
