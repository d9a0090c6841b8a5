/*
 * Shows the section named by the "extra_section_id" extra, either as a SectionViewFragment or as a
 * SectionFeedView. On the user's own profile it also shows a side pane and an email-confirm
 * header. onCreate looks the section up on the user. When the section's feed type is not known
 * yet, it shows a spinner, starts a refresh and calls showSection once the items load or the load
 * fails. The lifecycle methods drive the feed view's usage tracking, pass activity results to the
 * fragment and can close other open SectionActivity instances.
 */
package flipboard.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import flipboard.core.R
import flipboard.curatedpackage.PackageItem
import flipboard.curatedpackage.SectionCoverFeedItem
import flipboard.curatedpackage.SectionFeedView
import flipboard.gui.search.SearchPhoneActivity
import flipboard.gui.section.FindFriendsFragment
import flipboard.gui.section.SectionSidebarFragment
import flipboard.gui.section.SectionUsage
import flipboard.gui.section.SectionViewFragment
import flipboard.gui.section.header.ConfirmEmailHeaderView
import flipboard.gui.section.showGroupMagazinePrompt
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.util.Callback
import flipboard.util.bindTo

class SectionActivity : FlipboardActivity() {

    /**
     * Set only in the classic layout: newly created on a fresh start, or found again by its
     * "section" tag after the activity is recreated.
     */
    @JvmField
    var sectionFragment: SectionViewFragment? = null

    /**
     * Set only in the modern layout; while it is non-null, the lifecycle callbacks start, resume,
     * pause or end its usage tracking.
     */
    private var curatedPackageView: SectionFeedView? = null

    private var section: Section? = null

    override fun getSection(): Section? {
        return section
    }

    // if the sectionFragment has no items, the items of the curated package view are returned
    override fun getFeedItems(): List<FeedItem>? {
        val sectionFragment = this.sectionFragment
        if (sectionFragment != null) {
            val presenter = sectionFragment.presenter
            if (presenter != null) {
                val items = presenter.getItems()
                if (items != null) {
                    return items
                }
            }
        }

        val sectionFeedView = curatedPackageView
        if (sectionFeedView != null) {
            // Only PackageItem and SectionCoverFeedItem entries contribute, so an adapter holding
            // neither kind yields an empty list rather than null.
            val items = ArrayList<ValidItem<*>>()
            val curatedPackageItems = sectionFeedView.adapter.items
            for (curatedPackageItem in curatedPackageItems) {

                val item: ValidItem<*>? = when (curatedPackageItem) {
                    is PackageItem<*> -> curatedPackageItem.item
                    is SectionCoverFeedItem -> curatedPackageItem.coverItem
                    else -> null
                }

                if (item != null) {
                    items.add(item)
                }
            }

            // Each collected item is returned as its legacyItem cast to FeedItem.
            return items.map { input -> input.legacyItem as FeedItem }
        }

        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // An activity that is already finishing still has to call super.onCreate, passed null so
        // no saved state is restored, and then skips all setup.
        if (isFinishing || finishingEarly) {
            super.onCreate(null)
            return
        }

        super.onCreate(savedInstanceState)
        prepareWindow()
        setContentView(R.layout.section_main)
        val loadingView = findViewById(R.id.section_main_loading) as ProgressBar
        loadingView.getIndeterminateDrawable().setColorFilter(loadingView.context.getColorCompat(R.color.brand_red), PorterDuff.Mode.SRC_IN)
        val navFrom = intent.getStringExtra("extra_nav_from")
        val sectionId = intent.getStringExtra("extra_section_id")
        // The section must already be among the user's sections; the !! turns a missing one into a
        // NullPointerException.
        val section = FlipboardManager.instance.user.findSectionByRemoteId(sectionId)!!
        this.section = section
        // A non-null feed type means the section metadata is already known, so the content is
        // shown at once; otherwise the activity waits for the first load.
        if (section.meta.feedType != null) {
            loadingView.visibility = View.GONE
            showSection(section, sectionId, navFrom, savedInstanceState)
        } else {
            // On ItemsLoaded or LoadFailed, the spinner is hidden and removed from its parent, and
            // then showSection runs with the section's remoteid. Both subscriptions are bound to
            // the spinner view.
            section.itemEventBus.events()
                    .observeOnMainThread()
                    .doOnNext { stage ->
                        if (stage is Section.ItemEvent.ItemsLoaded || stage is Section.ItemEvent.LoadFailed) {
                            loadingView.visibility = View.GONE
                            (loadingView.parent as ViewGroup).removeView(loadingView)
                            showSection(section, section.meta.remoteid, navFrom, savedInstanceState)
                        }
                    }
                    .bindTo(loadingView)
                    .subscribe(SubscriberAdapter<Any>())
            section.sectionChangedObservable
                    .observeOnMainThread()
                    .doOnNext { result ->
                        if (result is Section.ChangeEvent.GroupMagazine) {
                            showGroupMagazinePrompt(this@SectionActivity, section)
                        }
                    }
                    .bindTo(loadingView)
                    .subscribe(SubscriberAdapter<Any>())
            // Started after both subscriptions are in place, so the events it causes are observed.
            FeedUpdater.refreshSections(section, false, 0)
        }
    }

    private fun showSection(section: Section, sectionId: String, navFrom: String, savedInstanceState: Bundle?) {
        val isModernLayout: Boolean
        // A stored value of "2" forces the modern layout and "3" forces the classic fragment. Any
        // other value, including the default "0", uses the modern layout only for curated packages
        // or for sections with getNglFeedConfig set.
        when (Integer.parseInt(FlipboardManager.instance.sharedPreferences.getString("pref_key_section_layout_display_style", "0"))) {
            2 -> {
                isModernLayout = true
            }
            3 -> {
                isModernLayout = false
            }
            else -> {
                isModernLayout = section.isCuratedPackage() || section.getNglFeedConfig() != null
            }
        }
        if (!isModernLayout) {
            // Only on a fresh start is the fragment created and added. After recreation the
            // fragment manager restores it, so it is looked up by tag instead of being added
            // twice.
            if (savedInstanceState == null) {
                val launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false)
                // True when the launch was external, carried the Samsung extra, or was not made by
                // another activity; any one of the three is enough.
                val showFromSamsung = externalLaunch || launchedFromSamsung || !launchedByActivity
                // The 2 is only a capacity hint; four entries are stored.
                val arguments = Bundle(2)
                arguments.putString("sid", sectionId)
                arguments.putString("nav_from", navFrom)
                arguments.putBoolean("show_toolbar", true)
                arguments.putBoolean("extra_launched_from_samsung", showFromSamsung)
                val sectionFragment = SectionViewFragment()
                sectionFragment.setArguments(arguments)
                this.sectionFragment = sectionFragment
                supportFragmentManager.beginTransaction().add(R.id.section_main_container, sectionFragment, "section").commit()
            } else {
                sectionFragment = supportFragmentManager.findFragmentByTag("section") as SectionViewFragment
            }
        } else {
            // Unlike the fragment, the feed view is created and added on every call, whether or
            // not there is saved state.
            curatedPackageView = SectionFeedView(this, section, navFrom)
            val container = findViewById(R.id.section_main_container) as ViewGroup
            container.addView(curatedPackageView!!.rootView)
        }
        // The side screens: on the user's own profile the people to follow and, when due, the
        // confirm-your-email header; on another section with magazines in its sidebar, those.
        val user = FlipboardManager.instance.user
        // Own profile means a profile section whose owner id equals the signed-in user's id.
        val ownProfile = section.isProfile && user.userId == section.meta.userid
        // The side pane is added only on a fresh start, like the fragment. It gets
        // FindFriendsFragment on the user's own profile, and otherwise SectionSidebarFragment when
        // any sidebar group has items and is of magazine usage type.
        if (savedInstanceState == null && (ownProfile || section.sidebarGroups.any { it.items != null && it.isMagazineUsageType })) {
            val sideScreen = if (ownProfile) FindFriendsFragment.newInstance(user.userId, navFrom) else SectionSidebarFragment.newInstance(sectionId, navFrom)
            supportFragmentManager.beginTransaction().add(R.id.section_main_side_pane, sideScreen).commit()
        }
        if (ownProfile) {
            val header = findViewById(R.id.section_main_header) as ViewGroup
            // distinctUntilChanged skips repeated values. Each change clears the header and adds a
            // ConfirmEmailHeaderView only when the prompt is due. The refresh is requested after
            // subscribing, so its result is seen.
            FlipboardManager.instance.confirmEmailPrompt.distinctUntilChanged().observeOnMainThread().doOnNext { due ->
                header.removeAllViews()
                if (due) {
                    val confirmEmailHeader = layoutInflater.inflate(R.layout.confirm_email_header, header, false) as ConfirmEmailHeaderView
                    confirmEmailHeader.setActivity(this)
                    header.addView(confirmEmailHeader)
                }
            }.bindTo(header).subscribe(SubscriberAdapter<Any>())
            FlipboardManager.instance.refreshConfirmEmailPrompt()
        }
    }

    override fun onResume() {
        super.onResume()
        val curatedPackageView = this.curatedPackageView
        if (curatedPackageView != null) {
            // The first resume starts usage tracking with the view's section and navFrom, and
            // later resumes continue it. The adapter is then told to rebind its items.
            if (curatedPackageView.sectionState.usage.started) {
                curatedPackageView.sectionState.resume()
            } else {
                curatedPackageView.sectionState.start(curatedPackageView.section, curatedPackageView.navFrom)
            }
            curatedPackageView.adapter.notifyDataSetChanged()
        }
    }

    override fun onStart() {
        super.onStart()
        val intent = intent
        // After 300 ms, every other SectionActivity is finished. The extra is then removed so that
        // a later onStart with this same intent does not repeat it.
        if (intent.getBooleanExtra("should_finish_other_section_activities", false)) {
            FlipboardManager.instance.postDelayed(300L) {
                FlipboardActivity.forEachActivity(SectionActivity::class.java, object : Callback { override fun call(instance: Any) {
                    val activity = instance as SectionActivity
                    if (activity !== this@SectionActivity) {
                        activity.finish()
                    }
                }})
                intent.removeExtra("should_finish_other_section_activities")
            }
        }
    }

    override fun onPause() {
        super.onPause()
        val curatedPackageView = this.curatedPackageView
        if (curatedPackageView != null) {
            // When endOnPause is set, tracking is ended once and the flag is cleared. Otherwise
            // the pause goes through SectionUsage, and onResume later resumes it.
            if (curatedPackageView.endOnPause) {
                curatedPackageView.sectionState.end()
                curatedPackageView.endOnPause = false
            } else {
                SectionUsage.pause(curatedPackageView.sectionState, curatedPackageView.section, curatedPackageView.navFrom)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clears the manager's current item for this section once the window detaches.
        FlipboardManager.instance.setCurrentItem(section, null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val sectionFragment = this.sectionFragment
        if (sectionFragment != null) {
            // The support library keeps a fragment index in the upper 16 bits of request codes, so
            // only the low 16 bits are passed on; for example, 0x10005 becomes 0x5.
            sectionFragment.onActivityResult(requestCode and 0xffff, resultCode, data)
        }
    }

    /**
     * The search key opens SearchPhoneActivity, and the request is reported as handled.
     */
    override fun onSearchRequested(): Boolean {
        SearchPhoneActivity.start(this, null)
        return true
    }

    override fun onDestroy() {
        // Detached before super.onDestroy, so the section no longer points at this activity once
        // it is destroyed.
        section?.attachedActivity = null
        super.onDestroy()
    }

    override val pageName: String get() {
        return "section"
    }

    companion object
}
