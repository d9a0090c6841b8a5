/*
 * Sends a Play Store install-referrer intent to ReferredHandler and checks four results: the
 * campaign fields are recorded in the app's preferences, the flipit link is lengthened through the
 * server, the result is published on TermsOfUse.lengthenUrlSubject, and it is saved as JSON under
 * a flipboard_settings key.
 */
package flipboard.service

import android.content.Context
import android.content.Intent
import flipboard.terms.TermsOfUse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ReferredHandlerTest : ServerTest() {
    @Test
    fun installReferrerIsAttributedAndItsLinkLengthened() {
        // The referrer is a query string, and its flipit value is percent-encoded.
        val referrer = "utm_source=briefing&utm_medium=cpc&utm_campaign=spring&flipit=https%3A%2F%2Fflip.example%2Fabc"
        ReferredHandler().onReceive(manager.appContext, Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer))
        // The timeout makes the test fail after 10 s instead of blocking forever when nothing is
        // published.
        val lengthened = TermsOfUse.lengthenUrlSubject.timeout(10, TimeUnit.SECONDS).toBlocking().first()
        assertEquals("flipboard://showSection/sid%2Ftopic%2Ftech", lengthened.result.url)
        assertTrue(manager.sharedPreferences.getBoolean("from_briefing", false))
        assertEquals("spring", manager.sharedPreferences.getString("campaign", null))
        val settings = manager.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        // The redirect is saved after the reply arrives, so this waits for the key before it
        // parses the saved JSON and compares its url.
        await { settings.getString("key_playstore_flipit_redirect", null) != null }
        val saved = settings.getString("key_playstore_flipit_redirect", null)
        assertEquals(lengthened.result.url, flipboard.iterators.Json.fromJson(saved, flipboard.model.LengthenURLResponse::class.java).result.url)
    }
}
