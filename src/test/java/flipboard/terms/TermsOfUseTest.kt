/*
 * Checks that accepting the terms dialog lasts until a withdrawal is published. The dialog's terms
 * text must hold two URLSpan links, and its continue button must close it. A second show then
 * creates no dialog, until TermsAcceptance(false) is published on TermsOfUse.listeners. The test
 * tells whether a dialog was made by comparing ShadowDialog.getLatestDialog instances.
 */
package flipboard.terms

import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TermsOfUseTest {
    @Test
    fun acceptanceIsKeptUntilAWithdrawalIsPublished() {
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        TermsOfUse.showTermsOfUseDialog(activity, "test")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val terms = dialog.findViewById<TextView>(R.id.terms_of_use_dialog_terms)!!
        // The links are URLSpans in the terms text, which must be Spanned.
        val links = (terms.text as android.text.Spanned).getSpans(0, terms.text.length, URLSpan::class.java)
        assertEquals(2, links.size)
        dialog.findViewById<View>(R.id.terms_of_use_dialog_continue_button)!!.performClick()
        assertFalse(dialog.isShowing)
        TermsOfUse.showTermsOfUseDialog(activity, "test")
        // The latest dialog is the same instance, so the second show after acceptance created
        // nothing.
        assertSame(dialog, ShadowDialog.getLatestDialog())
        TermsOfUse.listeners.publish(TermsAcceptance(false))
        TermsOfUse.showTermsOfUseDialog(activity, "test")
        assertNotSame(dialog, ShadowDialog.getLatestDialog())
    }
}
