/*
 * Supplies the pages of the tablet toc flip view: an optional cover and a page with the user
 * header, notification badge and sections. The remote config value tablet_toc_cover_type, read on
 * each access, decides whether the cover exists, and that sets the page count and both positions.
 * Both pages are inflated once and only added or removed by the adapter. Subscriptions are bound
 * to the root view.
 */
package flipboard.home

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipAdapter
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.personal.TocPresenter
import flipboard.gui.toc.CoverPage
import flipboard.onboarding.OnboardingUtil
import flipboard.service.FlipboardManager
import flipboard.service.User
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMainThread
import flipboard.util.ImageManager
import flipboard.util.bindTo

internal class TocPagerAdapter(private val activity: FlipboardActivity, root: ViewGroup) : FlipAdapter() {

    /**
     * Inflated against root for layout params but not attached; instantiateItem attaches them.
     */
    private val coverPage = activity.layoutInflater.inflate(R.layout.tablet_cover_page, root, false) as CoverPage
    private val tocPage = activity.layoutInflater.inflate(R.layout.tablet_toc, root, false)

    private val avatarView = tocPage.findViewById<ImageView>(R.id.toc_page_avatar)
    private val userNameView = tocPage.findViewById<FLTextView>(R.id.toc_page_user_name)
    private val userInfoView = tocPage.findViewById<FLStaticTextView>(R.id.toc_page_user_info)
    val notificationsBadge = tocPage.findViewById<View>(R.id.toc_page_notifications_badge)

    init {
        coverPage.setup()

        val sectionsContainer = tocPage.findViewById<ViewGroup>(R.id.toc_page_sections_container)
        val presenter = TocPresenter(activity, false, true, true, allTilesColumns = 10, allTilesRows = 24)
        sectionsContainer.addView(presenter.view)

        bindUser(FlipboardManager.instance.user)

        // Each user change event rebinds the header from the current user, and bindTo(root) ties
        // the subscription to the root view.
        OnboardingUtil.userChanges.events().observeOnMainThread().doOnNext {
            bindUser(FlipboardManager.instance.user)
        }.bindTo(root).subscribe()

        FlipboardManager.instance.user.events.observe(User.Message.UNREAD_NOTIFICATIONS_UPDATED).observeOnMainThread().doOnNext {
            // The badge shows only for a positive unread count: 3 shows it, 0 hides it.
            notificationsBadge.visibility = if (FlipboardManager.instance.user.unreadNotificationCount > 0) View.VISIBLE else View.GONE
        }.bindTo(root).subscribe()

        tocPage.findViewById<View>(R.id.toc_page_account).setOnClickListener { openAccount() }
        tocPage.findViewById<View>(R.id.toc_page_search).setOnClickListener { openSearch() }
        tocPage.findViewById<View>(R.id.toc_page_notifications_container).setOnClickListener { openNotifications() }
        tocPage.findViewById<View>(R.id.toc_page_refresh).setOnClickListener { presenter.refresh() }
    }

    /**
     * A signed-in user gets the flipboard account icon or the default avatar, the account name,
     * and a magazine count line that is hidden when there are none; an anonymous user gets
     * placeholder texts and the default avatar.
     */
    internal fun bindUser(user: User) {
        if (!user.isAnonymous) {
            val flipboardAccount = user.getAccount("flipboard")
            if (flipboardAccount!!.icon == null) {
                avatarView.setImageResource(R.drawable.avatar_default)
            } else {
                ImageManager.createBuilder(activity)
                        .circleCrop().placeholder(R.drawable.avatar_default).load(flipboardAccount.icon).into(avatarView)
            }

            userNameView.text = flipboardAccount.name
            val userMagazines = user.magazines()
            if (!userMagazines.isEmpty()) {
                val size = userMagazines.size
                // Exactly one magazine uses n_magazine and any other count uses n_magazines, so a
                // count of 5 is formatted into the plural string.
                val countFormat = if (size == 1) activity.resources.getString(R.string.n_magazine) else activity.resources.getString(R.string.n_magazines)
                userInfoView.text = Format.format(countFormat, size)
                userInfoView.visibility = View.VISIBLE
            } else {
                userInfoView.visibility = View.GONE
            }
        } else {
            val resources = activity.resources
            userNameView.text = resources.getString(R.string.fl_account_edit_title)
            userInfoView.text = resources.getString(R.string.flipboard_account_username_placeholder_text)
            userInfoView.visibility = View.VISIBLE
            avatarView.setImageResource(R.drawable.avatar_default)
        }
    }

    fun openAccount() {
        ProfileDialogFragment().show(activity, "profile")
    }

    fun openSearch() {
        SearchDialogFragment().show(activity, "search")
    }

    fun openNotifications() {
        NotificationsDialogFragment().show(activity, "notifications")
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // With no cover, coverPosition is -1, so position 0 maps to the toc page; any position
        // matching neither page throws.
        val view: View = when (position) {
            coverPosition -> coverPage
            tocPosition -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }

        container.addView(view)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any?) {
        val view = when (position) {
            coverPosition -> coverPage
            tocPosition -> tocPage
            else -> throw IllegalArgumentException("position doesn't exist: $position")
        }

        container.removeView(view)
    }

    /**
     * Each page is its own key object, so a view matches only itself.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    override fun getCount(): Int = if (hasCover) 2 else 1

    companion object {
        /**
         * Any value other than no_cover, including an empty one, keeps the cover.
         */
        private val hasCover: Boolean
            get() = FirebaseRemoteConfig.getInstance().getString("tablet_toc_cover_type") != "no_cover"

        val tocPosition: Int
            get() = if (hasCover) 1 else 0

        val coverPosition: Int
            get() = if (hasCover) 0 else -1
    }
}
