/*
 * Tests connecting an external service through the web view of ServiceLoginActivity, against the
 * test server. Setup signs in a user, opens the screen for twitter and fetches the loaded page
 * over plain HTTP, because Robolectric's WebView renders nothing. Each test then passes a URL to
 * the web view client's shouldOverrideUrlLoading, just as the web view would on navigation.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import flipboard.app.R
import flipboard.service.ServerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import flipboard.service.await
import flipboard.service.signIn

@RunWith(RobolectricTestRunner::class)
class ServiceLoginActivityTest : ServerTest() {
    private lateinit var activity: ServiceLoginActivity
    private lateinit var webView: WebView
    private lateinit var page: String

    /** Ann opens the sign-in to twitter from her accounts list; its page is fetched as the web view would. */
    @Before
    fun openSignInPage() {
        // The connected account is added to this signed-in user, so the sign-in must come before
        // the screen opens.
        signIn("ann@example.com")
        val intent = Intent(manager.appContext, ServiceLoginActivity::class.java).putExtra("service", "twitter")
                .putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialPane")
        activity = Robolectric.buildActivity(ServiceLoginActivity::class.java, intent).setup().get()
        webView = activity.findViewById(R.id.web_view)
        // The shadow records the URL the screen loaded; fetching it gives the page text the tests
        // search for links.
        page = URL(shadowOf(webView).lastLoadedUrl).readText()
    }

    @Test
    fun serviceIsConnectedThroughItsSignInPage() {
        // The form action may be relative, so it is resolved against the server's base URL. The
        // regex takes the first action attribute on the page.
        val form = URL(URL(server.baseUrl()), Regex("action=\"([^\"]+)\"").find(page)!!.groupValues[1]).openConnection() as HttpURLConnection
        // With redirects off, the redirect target stays in the Location header, so the test can
        // pass it to the client as the web view would.
        form.instanceFollowRedirects = false
        form.doOutput = true
        // Setting doOutput and writing a body makes HttpURLConnection send the form as a POST.
        form.outputStream.use { it.write("service=twitter&username=annreads&password=pw".toByteArray()) }
        val answer = form.getHeaderField("Location")
        // True means the client handled the URL itself rather than letting the web view load it.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, answer))
        // Saving the account and finishing may happen later, so the test waits instead of checking
        // at once.
        await { activity.isFinishing }
        assertEquals("annreads", manager.user.getAccount("twitter")!!.name)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(SectionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun cancelledSignInLeavesTheAccountsAsTheyWere() {
        val cancel = Regex("href=\"(flipboard://yoyo[^\"]+)\"").find(page)!!.groupValues[1]
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, cancel))
        // The cancel link is handled at once: the screen is finishing without any wait, and no
        // account was added.
        assertTrue(activity.isFinishing)
        assertNull(manager.user.getAccount("twitter"))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
