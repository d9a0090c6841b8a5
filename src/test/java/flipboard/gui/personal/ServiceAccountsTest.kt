/*
 * Robolectric tests that drive the social accounts screen, a service's folder list and signing
 * out, against the test server that ServerTest provides. Each test moves from screen to screen the
 * same way: it taps a row, takes the next started intent from the current activity's shadow, and
 * builds the activity that intent names. List rows are read by the name of each adapter item, and
 * await polls until the asynchronous loads have filled a list. The setup links a twitter account
 * before every test, so the lists show twitter as connected.
 */
package flipboard.gui.personal

import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v4.app.DialogFragment
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceListActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.SocialAccountsActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigService
import flipboard.model.ContentDrawerListItem
import flipboard.service.Account
import flipboard.service.LoginCallback
import flipboard.service.ServerTest
import flipboard.service.TemplateLoader
import flipboard.toolbox.MessageListener
import flipboard.util.ArticleIntents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import flipboard.service.await
import flipboard.service.signIn

/** The accounts list, a service's folder list and signing out of a service, with Ann connected to twitter. */
@RunWith(RobolectricTestRunner::class)
class ServiceAccountsTest : ServerTest() {
    @Before
    fun signInAndConnectTwitter() {
        signIn("ann@example.com")
        // Logs in to twitter through the flap API and blocks for the first response, so the
        // connection exists on the server before any screen opens.
        val info = manager.flapClient.api.nativeLogin("twitter", "annreads", "pw").toBlocking().first()
        // Putting the returned service lists on the user is what makes twitter count as connected
        // for the accounts screen and the folder lists.
        manager.user.setServices(info.myServices, info.myReadLaterServices)
    }

    /**
     * Reads every adapter item as a ContentDrawerListItem, so the cast throws for an item of any
     * other type.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { (list.adapter.getItem(it) as ContentDrawerListItem).name }

    private fun tap(list: ListView, name: String) {
        // indexOf gives -1 when no row has that name, and that -1 is passed on as the position.
        val position = rows(list).indexOf(name)
        // The row view passed to performItemClick is built fresh from the adapter, so the click
        // does not depend on the ListView having laid out its children.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    private fun <T : FlipboardActivity> open(type: Class<T>, intent: Intent): T {
        // Checking the target class first makes a wrong screen fail with both class names in the
        // message. The !! throws if the intent names no explicit component.
        assertEquals(type.name, intent.component!!.className)
        // setup() takes the activity through create, start, postCreate and resume and makes it
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun serviceList(activity: ServiceListActivity) = activity.findViewById<ListView>(R.id.menu_list_common)

    /** Opens twitter's folder list from the accounts list, as a tap on its row does. */
    private fun openTwitter(): ServiceListActivity {
        val accounts = Robolectric.buildActivity(SocialAccountsActivity::class.java).setup().get()
        val list = find(accounts)
        // The accounts list fills asynchronously, so the tap waits until the twitter row is there.
        await { "Twitter" in rows(list) }
        tap(list, "Twitter")
        return open(ServiceListActivity::class.java, shadowOf(accounts).nextStartedActivity)
    }

    /** The accounts list of its screen. */
    private fun find(activity: SocialAccountsActivity): ListView =
            activity.supportFragmentManager.fragments.first { it is SocialAccountsFragment }.view as ListView

    @Test
    fun accountsListShowsTheConnectedServicesThenThoseToAdd() {
        val activity = Robolectric.buildActivity(SocialAccountsActivity::class.java).setup().get()
        val list = find(activity)
        await { rows(list).isNotEmpty() }
        // The expected order is a header, the connected services, a second header, then the
        // services that can still be added. Twitter therefore sits at index 1.
        assertEquals(listOf("Your accounts", "Twitter", "Add account", "Google+", "YouTube", "Facebook"), rows(list))
        // The connected row's description is the account's user name from the login made in setup.
        assertEquals("annreads", (list.adapter.getItem(1) as ConfigService).description)
        // Tapping a service that is not yet connected starts the login screen, with the service id
        // passed in the "service" extra.
        tap(list, "YouTube")
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, login.component!!.className)
        assertEquals("youtube", login.getStringExtra("service"))
    }

    @Test
    fun foldersOfAServiceAreListedAndOpened() {
        val twitter = openTwitter()
        // The folder list loads from the server, so this waits for its three rows.
        await { rows(serviceList(twitter)) == listOf("Home", "Lists", "Saved") }
        tap(serviceList(twitter), "Home")
        val home = shadowOf(twitter).nextStartedActivity
        assertEquals(SectionActivity::class.java.name, home.component!!.className)
        // Home opens twitter's own feed, with the section id "auth/twitter".
        assertEquals("auth/twitter", home.getStringExtra("extra_section_id"))
        // Lists and Saved each open a nested ServiceListActivity rather than a section.
        tap(serviceList(twitter), "Lists")
        val lists = open(ServiceListActivity::class.java, shadowOf(twitter).nextStartedActivity)
        assertEquals(listOf("Friends"), rows(serviceList(lists)))
        tap(serviceList(twitter), "Saved")
        val saved = open(ServiceListActivity::class.java, shadowOf(twitter).nextStartedActivity)
        await { rows(serviceList(saved)) == listOf("Bookmarks") }
    }

    @Test
    fun aRecreatedFolderListShowsOneMenu() {
        val accounts = Robolectric.buildActivity(SocialAccountsActivity::class.java).setup().get()
        val list = find(accounts)
        await { "Twitter" in rows(list) }
        tap(list, "Twitter")
        val twitter = Robolectric.buildActivity(ServiceListActivity::class.java, shadowOf(accounts).nextStartedActivity).setup()
        // Recreation restores the fragments that the fragment manager held. The count of exactly 1
        // shows that creating the activity again did not add a second ServiceMenuFragment beside
        // the restored one.
        twitter.recreate()
        assertEquals(1, twitter.get().supportFragmentManager.fragments.count { it is ServiceMenuFragment })
    }

    @Test
    fun serviceIsSignedOutAfterAConfirm() {
        val twitter = openTwitter()
        // Runs the queued main-thread work so the toolbar's menu is in place before its sign-out
        // item is triggered.
        shadowOf(Looper.getMainLooper()).idle()
        twitter.findViewById<FLToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_sign_out, 0)
        // Lets the posted dialog show, so the fragment tagged "sign_out" can be found.
        shadowOf(Looper.getMainLooper()).idle()
        val confirm = twitter.supportFragmentManager.findFragmentByTag("sign_out") as DialogFragment
        (confirm.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the confirm click's work run before the activity and the account are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(twitter.isFinishing)
        assertNull(manager.user.getAccount("twitter"))
        // Sign-out also reaches the server, which can happen after the local state has changed.
        // The test polls getMyLists for the same user id until it stops reporting success.
        await { !URL("${server.baseUrl()}/v1/social/getMyLists?userid=1001&service=twitter").readText().contains("\"success\":true") }
    }

    @Test
    fun aServiceThatNeedsASignInOpensItsSignInFirst() {
        // Resetting the service leaves the user needing to sign in to twitter again; the await
        // waits until the manager reports this.
        manager.user.resetService("twitter")
        await { manager.isLoginRequired("twitter") }
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // Launching twitter's section should open the login screen in place of the section.
        SectionLauncher.forRemoteId("twitter").launch(from, "test")
        val login = shadowOf(from).nextStartedActivity
        assertEquals(ServiceLoginActivity::class.java.name, login.component!!.className)
        assertEquals("twitter", login.getStringExtra("service"))
        // Only the reset service needs a login; flipboard itself still does not.
        assertFalse(manager.isLoginRequired("flipboard"))
    }

    @Test
    fun theAccountRowAtopTheFlipboardListOpensNothing() {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        // Opens flipboard's own folder list, as a service folder whose path is the getMyLists
        // request.
        ArticleIntents.launchServiceFolder(from, manager.getConfigService("flipboard"), "getMyLists?service=flipboard", null)
        val flipboard = open(ServiceListActivity::class.java, shadowOf(from).nextStartedActivity)
        val list = serviceList(flipboard)
        // The list holds 2 rows: the account row at index 0, then one magazine.
        await { list.adapter.count == 2 }
        assertTrue(list.adapter.getItem(0) is Account)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        // Clicking the account row starts nothing; nextStartedActivity returns null when no intent
        // is pending.
        assertNull(shadowOf(flipboard).nextStartedActivity)
        tap(list, "Ann's picks")
        // Tapping the magazine opens its section.
        assertEquals("sid/mag/ann1", shadowOf(flipboard).nextStartedActivity.getStringExtra("extra_section_id"))
    }

    @Test
    fun theListFollowsAccountChangesThatCameBeforeTheServicesLoaded() {
        // The services config is not on the server yet, so it has not loaded when twitter is removed.
        var path = "/v1/static/none.json"
        // The URL lambda reads path on every load, so changing path later points the next load at
        // the real config. The loader caches into its own file under cacheDir.
        val services = TemplateLoader("services.json", { server.baseUrl() + path },
                File(RuntimeEnvironment.getApplication().cacheDir, "unloaded/services.json")) { manager.networkMonitor.httpClient }
        // Registering the loader under "services.json" makes the manager use it for the services
        // config.
        manager.watchedFiles["services.json"] = services
        val list = find(Robolectric.buildActivity(SocialAccountsActivity::class.java).setup().get())
        // Removes the account while the services config is still unloaded, which is the ordering
        // under test.
        manager.removeAccount("twitter")
        shadowOf(Looper.getMainLooper()).idle()
        path = "/v1/static/services.json"
        // Loading now fetches the real config. The list must then reflect the earlier removal and
        // show twitter under "Add account".
        services.load()
        await { rows(list).isNotEmpty() }
        assertEquals(listOf("Add account", "Twitter"), rows(list).take(2))
        val info = manager.flapClient.api.nativeLogin("twitter", "annreads", "pw").toBlocking().first()
        // Connecting twitter again through updateAccount takes a listener whose result is ignored
        // here.
        manager.updateAccount("twitter", info, "test", object : MessageListener {
            override fun onSyncResult(source: Any, taskCode: Any, userObject: Any?) {}
        })
        shadowOf(Looper.getMainLooper()).idle()
        // After the main-thread work runs, twitter is listed under the connected header again.
        assertEquals(listOf("Your accounts", "Twitter", "Add account"), rows(list).take(3))
    }
}
