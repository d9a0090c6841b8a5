/*
 * Robolectric tests for the find-friends side pane on a user's own profile, which lists suggested
 * people in pager tabs. Each test signs in, launches the profile section from a host activity and
 * waits until the side pane holds a FindFriendsFragment. The tab lists are the UserListFragments
 * in the fragment manager, told apart by their "serviceId" and "listType" arguments. Following
 * someone is checked in the favourites repository, which is cleared after each test. A stub
 * contacts provider stands in for the device's address book.
 */
package flipboard.gui.section

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.support.v4.view.ViewPager
import android.view.View
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.app.R
import flipboard.gui.FollowButton
import flipboard.io.FavoritesRepository
import flipboard.model.FeedSectionLink
import flipboard.service.LoginCallback
import flipboard.service.ServerTest
import flipboard.toolbox.MessageListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import flipboard.service.await
import flipboard.service.signIn

@RunWith(RobolectricTestRunner::class)
class FindFriendsFragmentTest : ServerTest() {
    /** Signs in (as Ann unless told) and opens the user's own profile, whose side screen is the one to find friends. */
    private fun openOwnProfile(email: String = "ann@example.com", userId: String = "1001"): SectionActivity {
        signIn(email)
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // Launches a profile section link for the given user id, the way a tap on the profile
        // does.
        SectionLauncher.forSectionLink(FeedSectionLink().apply { remoteid = "flipboard/user/$userId"; feedType = "profile"; service = "flipboard" }).launch(from, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // The side pane fills in after launch, so the test waits for the fragment there.
        await { activity.supportFragmentManager.findFragmentById(R.id.section_main_side_pane) is FindFriendsFragment }
        return activity
    }

    /** The favourites cache outlives the test's app: the next test starts without the follow made here. */
    @After
    fun forgetFavorites() = FavoritesRepository.clear()

    /**
     * Every UserListFragment in the activity; each one backs a pager tab.
     */
    private fun tabLists(activity: SectionActivity) = activity.supportFragmentManager.fragments.filterIsInstance<UserListFragment>()

    @Test
    fun suggestedPeopleAreListedFollowedAndOpened() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric grants what the package info requests, so editing requestedPermissions
        // before the activity starts decides which tabs appear.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // READ_CONTACTS not granted: Robolectric grants the app what its manifest asks for.
        info.requestedPermissions = info.requestedPermissions.filter { it != Manifest.permission.READ_CONTACTS }.toTypedArray()
        val activity = openOwnProfile()
        // Without contacts access the pager has 4 tabs. With the access, the last test in this
        // file expects 5.
        assertEquals(4, activity.findViewById<ViewPager>(R.id.suggested_users_pager).adapter!!.count)
        // Tab fragments are added asynchronously; the wait is for the flipboard suggestions list.
        await { tabLists(activity).any { it.arguments!!.getString("serviceId") == "flipboard" } }
        val list = tabLists(activity).first { it.arguments!!.getString("serviceId") == "flipboard" }.view as RecyclerView
        // Waits until the list has laid out all 3 suggested rows.
        await { list.childCount == 3 }
        val rows = (0..2).map { list.getChildAt(it) }
        fun title(row: View) = row.findViewById<TextView>(R.id.title).text.toString()
        // The rows are compared as a set, so their order does not matter.
        assertEquals(setOf("Bo Chen", "Cy Diaz", "Dan Park"), rows.map { title(it) }.toSet())
        val bo = rows.first { title(it) == "Bo Chen" }
        assertEquals("Bakes bread and writes about it.", bo.findViewById<TextView>(R.id.description).text.toString())
        val follow = bo.findViewById<FollowButton>(R.id.follow_button)
        follow.performClick()
        // The button text changes to the following string once the follow is done.
        await { follow.text.toString() == activity.getString(R.string.following_button) }
        // The follow adds user 1003's profile to the favourites.
        assertTrue(FavoritesRepository.loadFavorites().toBlocking().first().any { it.remoteid == "flipboard/user/1003" })
        bo.performClick()
        // Tapping the row itself opens that person's profile.
        assertEquals("flipboard/user/1003", shadowOf(activity).nextStartedActivity.getStringExtra("extra_section_id"))
    }

    @Test
    fun followingAPersonFromDansOwnProfileAddsTheirProfileToTheFavourites() {
        // Signs in as a different user, user 1005, who is shown user 1001 among the suggestions.
        val activity = openOwnProfile("dan@example.com", "1005")
        await { tabLists(activity).any { it.arguments!!.getString("serviceId") == "flipboard" } }
        val list = tabLists(activity).first { it.arguments!!.getString("serviceId") == "flipboard" }.view as RecyclerView
        await { list.childCount == 3 }
        val ann = (0..2).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title).text.toString() == "Ann Lee" }
        val follow = ann.findViewById<FollowButton>(R.id.follow_button)
        follow.performClick()
        await { follow.text.toString() == activity.getString(R.string.following_button) }
        assertTrue(FavoritesRepository.loadFavorites().toBlocking().first().any { it.remoteid == "flipboard/user/1001" })
    }

    /** The device's contacts: two email addresses, one of them a user's. */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
                MatrixCursor(arrayOf(ContactsContract.CommonDataKinds.Email.ADDRESS)).apply {
                    addRow(arrayOf("cy@example.com"))
                    addRow(arrayOf("friend@example.com"))
                }
        /**
         * The provider does not change: the write methods do nothing and report 0 rows or null.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun contactsTabWithReadContactsListsContactsWhoAreUsers() {
        // Registering the stub under ContactsContract.AUTHORITY routes the app's contacts queries
        // to it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val activity = openOwnProfile()
        val pager = activity.findViewById<ViewPager>(R.id.suggested_users_pager)
        assertEquals(5, pager.adapter!!.count)
        // Position 3 is the contacts tab; selecting it starts its load.
        pager.currentItem = 3
        // Waits until the list of type SUGGESTED_FOLLOWERS_FROM_EMAIL exists and has stopped
        // showing its loading state.
        await { tabLists(activity).any { it.arguments!!.getString("listType") == "SUGGESTED_FOLLOWERS_FROM_EMAIL" && !it.showLoading } }
        // Only one of the two contact addresses belongs to a user, so exactly one person is
        // listed.
        assertEquals(listOf("Cy Diaz"), tabLists(activity).first { it.arguments!!.getString("listType") == "SUGGESTED_FOLLOWERS_FROM_EMAIL" }.users.map { it.title })
    }
}
