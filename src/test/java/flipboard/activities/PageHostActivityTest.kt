/*
 * Tests PageHostActivity, which shows the page named by its EXTRA_PAGE extra. The pages are the
 * server's terms page in a WebView, the licences asset, and the list of page templates with a
 * detail fragment per template. Tests build the activity from a started intent or a direct one.
 * They idle the main looper so fragment transactions and page loads run, then read views and
 * fragments. The terms test also fetches the page over HTTP. The template tests check the detail
 * after a tap and after recreation, and check the landscape preview's shape.
 */
package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLWebView
import flipboard.gui.section.LeadItemPicker
import flipboard.gui.section.PageTemplates
import flipboard.service.ServerTest
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PageHostActivityTest : ServerTest() {
    @Test
    fun theTermsLinkOpensTheServersPageInTheAppAndAMailtoLinkGoesOut() {
        val from = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val terms = TextView(from)
        LeadItemPicker.setupTermsText(terms, "first_launch")
        val text = terms.text as Spanned
        // The terms text carries link spans; clicking the first one starts PageHostActivity from
        // the host, whose intent is built below.
        text.getSpans(0, text.length, URLSpan::class.java)[0].onClick(terms)
        val activity = Robolectric.buildActivity(PageHostActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = activity.findViewById<FLWebView>(flipboard.app.R.id.generic_webview_webview)
        val url = server.baseUrl() + "/v1/static/terms.html"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // The URL must also be served, not just requested: a plain OkHttp call has to get 200.
        assertEquals(200, OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.code() })

        // A mailto: link is taken over and sent out as ACTION_SENDTO with the same URI instead of
        // loading.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "mailto:support@app.example"))
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:support@app.example"), mail.data)
    }

    @Test
    fun theLicencesPageLoadsItsAsset() {
        val intent = Intent().putExtra(PageHostActivity.EXTRA_PAGE, PageHostActivity.PAGE_LICENSES)
        val activity = Robolectric.buildActivity(PageHostActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one fragment may be attached, or single() throws.
        val fragment = activity.supportFragmentManager.fragments.single() as LicensesFragment
        assertEquals("file:///android_asset/licenses.html", shadowOf(fragment.view as WebView).lastLoadedUrl)
        // The asset must exist and list RxJava among its licences.
        assertTrue(activity.assets.open("licenses.html").bufferedReader().readText().contains("RxJava"))
    }

    @Test
    fun theTemplateListShowsEveryTemplateAndOpensOne() {
        val intent = Intent().putExtra(PageHostActivity.EXTRA_PAGE, PageHostActivity.PAGE_TEMPLATES)
        val activity = Robolectric.buildActivity(PageHostActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<android.view.ViewGroup>(flipboard.app.R.id.fragment_container).getChildAt(0) as ListView
        assertEquals(PageTemplates.templates.size, list.adapter.count)
        // Position 1 is the second template; its first child is the name line.
        val row = list.adapter.getView(1, null, list) as android.view.ViewGroup
        assertEquals("Name: two", (row.getChildAt(0) as FLStaticTextView).text.toString())
        // Tapping replaces the list with one detail fragment that prints the template as JSON.
        list.performItemClick(row, 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val detail = activity.supportFragmentManager.fragments.single() as PageTemplateAdapter.TemplateDetailFragment
        assertTrue((detail.view as FLStaticTextView).text.toString().contains("\"name\": \"two\""))
    }

    @Test
    fun anOpenTemplateIsShownAgainAfterRecreation() {
        val intent = Intent().putExtra(PageHostActivity.EXTRA_PAGE, PageHostActivity.PAGE_TEMPLATES)
        val controller = Robolectric.buildActivity(PageHostActivity::class.java, intent).setup().visible()
        shadowOf(Looper.getMainLooper()).idle()
        val list = controller.get().findViewById<android.view.ViewGroup>(flipboard.app.R.id.fragment_container).getChildAt(0) as ListView
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        shadowOf(Looper.getMainLooper()).idle()
        // Recreation must restore the detail fragment from saved state rather than return to the
        // list.
        controller.recreate()
        val detail = controller.get().supportFragmentManager.fragments.single() as PageTemplateAdapter.TemplateDetailFragment
        assertTrue((detail.view as FLStaticTextView).text.toString().contains("\"name\": \"two\""))
    }

    @Test
    fun aTemplatesLandscapePreviewIsWiderThanTall() {
        val intent = Intent().putExtra(PageHostActivity.EXTRA_PAGE, PageHostActivity.PAGE_TEMPLATES)
        val activity = Robolectric.buildActivity(PageHostActivity::class.java, intent).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.findViewById<android.view.ViewGroup>(flipboard.app.R.id.fragment_container).getChildAt(0) as ListView
        val row = list.adapter.getView(1, null, list) as android.view.ViewGroup
        // The row's last child holds the previews, the landscape one first.
        val previews = row.getChildAt(row.childCount - 1) as android.view.ViewGroup
        val spec = android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY)
        val landscape = previews.getChildAt(0)
        // Width is fixed at 400 px and height left unspecified, so the preview's own aspect
        // decides its height.
        landscape.measure(spec, android.view.View.MeasureSpec.UNSPECIFIED)
        assertTrue(landscape.measuredWidth > landscape.measuredHeight)
    }
}
