/*
 * Tests ServiceAlerts prompts on a Robolectric FlipboardActivity. The rate prompt waits a day from
 * the stored rate_time and stays away after "not now". A relogin request made while no screen is
 * active is shown once a screen resumes. Dialogs are found by fragment tag after the main looper
 * idles.
 */
package flipboard.service

import android.content.DialogInterface
import android.os.Looper
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import flipboard.activities.FlipboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceAlertsTest : ServerTest() {
    @Test
    fun ratePromptComesADayAfterTheFirstLaunchAndWaitsAfterNotNow() {
        // Waits for the loaded config to carry appRatingURL before any launch is simulated.
        await { ConfigLoader.loadCurrentConfig().appRatingURL != null }
        val activity = Robolectric.buildActivity(FlipboardActivity::class.java).setup().get()
        val prefs = manager.sharedPreferences
        // Simulates one app launch and returns the rate_me dialog, or null when none was shown.
        fun launch(): DialogFragment? {
            ServiceAlerts.showLaunchPrompts(activity)
            shadowOf(Looper.getMainLooper()).idle()
            return activity.supportFragmentManager.findFragmentByTag("rate_me") as DialogFragment?
        }
        assertNull(launch())
        // Moving rate_time back by 86,400,000 ms, one day, makes the next launch count as a day
        // after the first.
        prefs.edit().putLong("rate_time", prefs.getLong("rate_time", 0) - 86_400_000L).commit()
        val prompt = launch()!!
        (prompt.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("later", prefs.getString("rate_state", null))
        assertNull(launch())
        assertEquals(1, prefs.getInt("rate_me_shown_count", 0))
    }

    @Test
    fun expiredSessionWithNoActiveScreenIsAskedAgainOnceOneIs() {
        // The paused activity leaves no active screen, so the first relogin request cannot show a
        // dialog.
        val controller = Robolectric.buildActivity(FlipboardActivity::class.java).setup().pause()
        ServiceAlerts.showReloginDialog("flipboard")
        controller.resume()
        ServiceAlerts.showReloginDialog("flipboard")
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(controller.get().supportFragmentManager.findFragmentByTag("relogin"))
    }
}
