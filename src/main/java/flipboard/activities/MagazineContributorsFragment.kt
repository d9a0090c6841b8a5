/*
 * Shows a magazine's owner and contributors in a list, and lets editors invite or remove
 * contributors. onCreate resolves the Section and edit rights from the section id argument,
 * onCreateView fills ContributorAdapter, and the options menu adds invite and, for long lists, a
 * search box that drives the adapter's Filter. Removal takes two steps: a long press offers a
 * snackbar, its action hides the row locally and stores it in pendingRemoval, and
 * removeContributor later sends it to the server, rebuilding the list from the section on error.
 * The adapter keeps every row in allItems and the filtered rows in visibleItems.
 */
package flipboard.activities

import android.content.Context
import android.os.Bundle
import android.support.v4.view.MenuItemCompat
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ListView

import com.nispok.snackbar.Snackbar

import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextViewLike
import flipboard.gui.FollowButton
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.board.BoardActions
import flipboard.gui.section.SectionLauncher
import flipboard.model.Commentary
import flipboard.model.FeedSectionLink
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.util.ImageManager

class MagazineContributorsFragment : LifecycleFragment() {
    internal lateinit var contributorList: ListView
    internal lateinit var adapter: ContributorAdapter
    private lateinit var toolbar: FLToolbar
    internal lateinit var section: Section
    /**
     * True when the signed-in user may edit the section; it gates the invite menu item and
     * long-press removal.
     */
    internal var canManage: Boolean = false
    /**
     * A contributor already hidden from the list but not yet sent for removal.
     * RemoveContributorCallback sets it, and UndoRemovalCallback or removeContributor clears it.
     */
    internal var pendingRemoval: Commentary? = null

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setHasOptionsMenu(true)
        // Throws if the fragment has no arguments, so create it through newInstance.
        val sectionIdentifier = this.arguments!!.getString("extra_section_id")
        val manager = FlipboardManager.instance
        this.section = manager.user.getSection(sectionIdentifier, "magazine", null, null, null)
        val user = manager.user
        this.canManage = section.isEditableBy(user)
    }

    override fun onCreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        val view = inflater.inflate(R.layout.magazine_contributors, viewGroup, false)!!
        this.toolbar = view.findViewById(R.id.toolbar) as FLToolbar
        this.contributorList = view.findViewById(R.id.magazine_contributors_list) as ListView
        this.toolbar.setTitle(R.string.manage_people_title)
        this.adapter = ContributorAdapter()
        // The adapter is filled before it is attached, so no notify is needed here.
        this.adapter.loadSection(this.section)
        this.contributorList.setAdapter(this.adapter)
        return view
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // Runs after onCreateView, so toolbar is already initialised.
        this.hostActivity.setSupportActionBar(this.toolbar)
    }

    override fun onResume() {
        super.onResume()
        // Sends any removal still pending, such as one whose undo snackbar was neither undone nor
        // swiped away.
        this.removeContributor()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.contributors, menu)
        if (!this.canManage) {
            menu.removeItem(R.id.menu_invite_contributors)
        }
        // The count includes the two header rows and the owner row, so search appears from seven
        // contributors up: 7 + 3 = 10.
        if (this.adapter.getCount() < 10) {
            menu.removeItem(R.id.menu_search)
        } else {
            val searchItem = menu.findItem(R.id.menu_search)
            val searchView = MenuItemCompat.getActionView(searchItem) as SearchView
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit to the SearchView; filtering already happens as
                // the text changes.
                override fun onQueryTextSubmit(query: String): Boolean = false

                override fun onQueryTextChange(query: String): Boolean {
                    // Filtering runs asynchronously, and results arrive through publishResults.
                    this@MagazineContributorsFragment.adapter.filter.filter(query)
                    return true
                }
            })
            searchView.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        // Losing focus collapses the search box. Clearing the query fires
                        // onQueryTextChange with an empty string, which restores the full list.
                        MenuItemCompat.collapseActionView(searchItem)
                        searchView.setQuery("", false)
                    }
                }
            })
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        if (menuItem.itemId == R.id.menu_invite_contributors) {
            BoardActions.inviteContributors(this.hostActivity, this.section, null, "magazine_contributors")
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Sends pendingRemoval to the server and returns at once when nothing is pending. The row is
     * already gone from the adapter, so success needs no UI work.
     */
    internal fun removeContributor() {
        if (this.pendingRemoval != null) {
            val contributor = this.pendingRemoval!!
            // Cleared before the request so that a second call, such as from onResume after a
            // swipe, cannot send the same removal twice.
            this.pendingRemoval = null
            val manager = FlipboardManager.instance
            val callback = object : Flap.FlapCallback<Any?> {
                override fun onError(message: String?) {
                    val activity = this@MagazineContributorsFragment.hostActivity
                    if (activity != null && activity.isAlive) {
                        activity.toaster.showError(activity.getString(R.string.please_try_again_later))
                    }
                    // On failure the list is rebuilt from the section's current contributors, and
                    // the error toast is shown only while the host activity is alive.
                    this@MagazineContributorsFragment.adapter.loadSection(this@MagazineContributorsFragment.section)
                    // Posting makes the list refresh happen on the main thread, whichever thread
                    // delivers the error.
                    manager.postOnMainThread(object : Runnable {
                        override fun run() {
                            this@MagazineContributorsFragment.adapter.notifyDataSetChanged()
                        }
                    })
                }

                // Nothing to do, because the row was removed locally before the request.
                override fun onSuccess(result: Any?) = Unit
            }
            // Requires the section meta to carry a magazineTarget; the !! throws otherwise.
            this.section.removeContributor(this.section.getMeta().magazineTarget!!, contributor, callback)
        }
    }

    /**
     * Models header, owner and contributor rows all as Commentary objects, told apart by their
     * type field.
     */
    internal inner class ContributorAdapter : BaseAdapter(), Filterable {
        internal val allItems: MutableList<Commentary> = mutableListOf()
        internal val visibleItems: MutableList<Commentary> = mutableListOf()

        /**
         * Rebuilds both lists from scratch in this order: owner header, owner row, members header,
         * then the section's contributors. For example, three contributors give six rows. It drops
         * any active filter and does not notify, so callers with an attached adapter must call
         * notifyDataSetChanged.
         */
        fun loadSection(section: Section) {
            val contributors = section.contributors
            this.visibleItems.clear()
            this.allItems.clear()
            val manager = FlipboardManager.instance
            val ownerHeader = Commentary()
            ownerHeader.type = "header"
            ownerHeader.authorDisplayName = manager.appContext.getString(R.string.manage_people_magazine_owner)
            this.allItems.add(ownerHeader)
            val magazineOwner = Commentary()
            magazineOwner.type = "owner"
            magazineOwner.authorDisplayName = section.getAuthorDisplayName()
            val metaItem = section.metaItem

            if (metaItem != null) {
                // Avatar and username come from the section's primary item; without a meta item
                // the owner row has only a display name.
                magazineOwner.authorImage = metaItem.primaryItem.authorImage
                magazineOwner.authorUsername = metaItem.primaryItem.authorUsername
            }
            this.allItems.add(magazineOwner)
            val contributorsHeader = Commentary()
            contributorsHeader.type = "header"
            // A null contributor list counts as zero, which takes the plural branch.
            val contributorCount = contributors?.size ?: 0
            if (contributorCount == 1) {
                contributorsHeader.authorDisplayName = manager.appContext.getString(R.string.manage_people_magazine_member_singular_format)
            } else {
                contributorsHeader.authorDisplayName = Format.format(manager.appContext.getString(R.string.manage_people_magazine_members_plural_format), contributorCount)
            }
            this.allItems.add(contributorsHeader)
            if (contributors != null) {
                this.allItems.addAll(contributors)
            }
            // Every row stays visible until a filter result is published.
            this.visibleItems.addAll(this.allItems)
        }

        override fun getViewTypeCount(): Int {
            return 2 // header, content
        }

        override fun getCount(): Int {
            return this.visibleItems.size
        }

        override fun getItem(position: Int): Any? {
            return this.getVisibleItem(position)
        }

        private fun getVisibleItem(i: Int): Commentary {
            return this.visibleItems[i]
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        /**
         * Owner and contributor rows share type 0 and only headers use type 1, matching the two
         * view types declared above.
         */
        override fun getItemViewType(position: Int): Int {
            if ("header" == this.getVisibleItem(position).type) {
                return 1
            }
            return 0
        }

        /**
         * Headers are disabled so they cannot be tapped or selected.
         */
        override fun isEnabled(position: Int): Boolean {
            return "header" != this.getVisibleItem(position).type
        }

        /**
         * ListView only passes a recycled view of the same type, so the tag cast below always
         * matches the holder class for that type.
         */
        override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
            val contributor = this.getVisibleItem(i)
            var v = view

            if (this.getItemViewType(i) == 0) {
                val holder: ContributorViewHolder
                if (v == null) {
                    v = View.inflate(viewGroup.context, R.layout.content_drawer_row_default, null)
                    holder = ContributorViewHolder(v)
                    // Storing the holder on the row lets recycled views skip the findViewById
                    // lookups.
                    v!!.setTag(holder)
                } else {
                    holder = v.tag as ContributorViewHolder
                }
                // The holder tracks the row's current item so that click handlers act on the
                // contributor now shown, not the one the view was first built for.
                holder.commentary = contributor
                holder.topText.setText(contributor.authorDisplayName)
                holder.bottomText.setText(contributor.authorUsername)
                // Resetting stops a recycled row from showing the previous contributor's avatar
                // while the new image loads.
                holder.avatar.reset()
                ImageManager.createBuilder(this@MagazineContributorsFragment.context!!)
                        .circleCrop()
                        .placeholder(R.drawable.avatar_default)
                        .load(contributor.authorImage)
                        .into(holder.avatar)

                val sectionLinks = contributor.sectionLinks
                // Only the first section link is used. Without one the follow button is hidden, so
                // a recycled row does not keep another contributor's button.
                if (!sectionLinks.isNullOrEmpty()) {
                    val section = FlipboardManager.instance.user.getSectionForLink(sectionLinks!![0])
                    holder.followButton.setSection(section)
                    holder.followButton.setVisibility(View.VISIBLE)
                } else {
                    holder.followButton.setVisibility(View.GONE)
                }
            } else {
                var holder: HeaderViewHolder
                if (v == null) {
                    v = View.inflate(viewGroup.context, R.layout.content_drawer_row_header, null)
                    holder = HeaderViewHolder(v)
                    v!!.tag = holder
                } else {
                    holder = v.tag as HeaderViewHolder
                }
                holder.title!!.setText(contributor.authorDisplayName)
            }
            return v!!
        }

        /**
         * A new Filter is built on each call, and each query change makes one.
         */
        override fun getFilter(): Filter {
            return object : Filter() {
                /**
                 * Runs on a worker thread under the Filter contract. It does a case-insensitive
                 * substring match on display names across allItems, headers and owner included, so
                 * "an" keeps "Anna" and "Dan". An empty query returns allItems itself.
                 */
                override fun performFiltering(cs: CharSequence): Filter.FilterResults {
                    var shortList: List<Commentary>
                    if (cs.isEmpty()) {
                        shortList = allItems
                    } else {
                        val list = mutableListOf<Commentary>()
                        allItems.forEach {
                            if (it.authorDisplayName.toLowerCase().contains(cs.toString().toLowerCase())) {
                                list.add(it)
                            }
                        }
                        shortList = list
                    }

                    val results = Filter.FilterResults()
                    results.values = shortList
                    results.count = shortList.size
                    return results
                }

                /**
                 * Runs on the main thread and copies the results into visibleItems instead of
                 * aliasing them, so clearing visibleItems never empties allItems.
                 */
                override fun publishResults(cs: CharSequence, filterResults: Filter.FilterResults) {
                    this@ContributorAdapter.visibleItems.clear()
                    this@ContributorAdapter.visibleItems.addAll(filterResults.values as List<Commentary>)
                    this@ContributorAdapter.notifyDataSetChanged()
                }
            }
        }

        /**
         * Binds one contributor or owner row and handles its taps and long presses.
         */
        internal inner class ContributorViewHolder(view: View) : View.OnClickListener, View.OnLongClickListener {
            val topText: FLTextViewLike = view.findViewById(R.id.toptext) as FLTextViewLike // User's Name
            val bottomText: FLTextViewLike = view.findViewById(R.id.bottomtext) as FLTextViewLike // User name
            val avatar: FLMediaView = view.findViewById(R.id.listview_icon) as FLMediaView
            val followButton: FollowButton = view.findViewById(R.id.follow_button) as FollowButton
            var commentary: Commentary? = null

            init {
                view.setBackgroundResource(R.drawable.rich_item_grey_selector)
                view.setOnClickListener(this)
                view.setOnLongClickListener(this)

                // Forces the avatar to the standard row icon size.
                val iconSize = FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.row_icon_size)
                val params = avatar.layoutParams
                params.width = iconSize
                params.height = iconSize
                avatar.setVisibility(View.VISIBLE)

                followButton.setInverted(false)
                followButton.setFrom("magazine_contributors")
            }

            /**
             * The owner opens the magazine's profile link; any other row opens its first section
             * link. Nothing happens without a link or a context.
             */
            override fun onClick(v: View) {
                if (commentary != null) {
                    val authorLink: FeedSectionLink?
                    if (commentary!!.type == "owner") {
                        authorLink = this@MagazineContributorsFragment.section.getMeta().profileSectionLink
                    } else {
                        val authorLinks = commentary!!.sectionLinks
                        authorLink = if (!authorLinks.isNullOrEmpty()) authorLinks!![0] else null
                    }
                    val context = this@MagazineContributorsFragment.context

                    if (context != null && authorLink != null) {
                        SectionLauncher.forSectionLink(authorLink).launchReplacing(context, "contributor_list")
                    }
                }
            }

            /**
             * Only editors may remove, and never the owner row. Returning false leaves the long
             * press unconsumed.
             */
            override fun onLongClick(v: View): Boolean {
                if (!this@MagazineContributorsFragment.canManage) {
                    return false
                }

                // getView sets commentary before the row can receive input.
                val commentary = commentary!!
                if ("owner" == commentary.type) {
                    return false
                }

                val snackbar = Snackbar.with(this@MagazineContributorsFragment.activity as Context?)
                snackbar.duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                val styledSnackbar = snackbar.colorResource(R.color.gray_dark)
                        .text(R.string.manage_people_remove_member)
                        .textColorResource(R.color.white)
                styledSnackbar.textTypeface(FlipboardManager.instance.typeface)
                val actionSnackbar = styledSnackbar.actionLabel(R.string.remove_button)
                        .actionColorResource(R.color.red)
                actionSnackbar.actionLabelTypeface(FlipboardManager.instance.typeface)
                // The action hands this contributor to RemoveContributorCallback, which hides the
                // row and offers undo.
                actionSnackbar.actionListener(RemoveContributorCallback(this@MagazineContributorsFragment, commentary))
                val attachedSnackbar = actionSnackbar.attachToAbsListView(this@MagazineContributorsFragment.contributorList)
                // Stops repeated taps on Remove from handling the same contributor twice.
                attachedSnackbar.allowMultipleActionClicks(false)
                com.nispok.snackbar.SnackbarManager.show(attachedSnackbar)
                return true
            }
        }

        /**
         * Holds the title view of a header row.
         */
        internal inner class HeaderViewHolder(view: View) {
            val title: FLTextViewLike? = view.findViewById(R.id.title) as FLTextViewLike
        }
    }

    companion object {

        /**
         * Stores the section id under the key that onCreate reads.
         */
        fun newInstance(sectionId: String): MagazineContributorsFragment {
            val fragment = MagazineContributorsFragment()

            val args = Bundle()
            args.putString("extra_section_id", sectionId)
            fragment.arguments = args

            return fragment
        }
    }
}
