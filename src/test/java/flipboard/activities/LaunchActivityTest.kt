/*
 * Checks where the launcher entry point sends the user. launch() builds LaunchActivity from a
 * launcher intent and sets on its shadow whether it is the task root before create. It runs only
 * create and requires the activity to be finishing. nextStarted() reads starts from the
 * application's shadow, which records them whichever activity issued them. The cases cover a first
 * launch with and without an install referral, a referral that arrives late, signed-out
 * onboarding, phone and tablet homes with their orientations, and a launch that is not the task
 * root.
 */
package flipboard.activities

import android.content.Intent
import android.content.pm.ActivityInfo
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.ReferredHandler
import flipboard.service.ServerTest
import flipboard.service.shownTexts
import flipboard.service.signIn
import flipboard.service.waitFor
import flipboard.terms.TermsOfUse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rx.subjects.ReplaySubject

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest : ServerTest() {
    private fun launch(taskRoot: Boolean = true, extras: Intent = Intent()): LaunchActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).putExtras(extras)
        val controller = Robolectric.buildActivity(LaunchActivity::class.java, intent)
        // Set before create, since the task-root check happens as the activity is created.
        shadowOf(controller.get()).setIsTaskRoot(taskRoot)
        return controller.create().get().also { assertTrue(it.isFinishing) }
    }

    private fun nextStarted() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun firstLaunchWithoutReferralOpensTheStartScreen() {
        launch()
        val started = nextStarted()
        assertEquals(HomeCarouselActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("subscribe_to_play_store_referral", false))
    }

    @Test
    fun firstLaunchOpensTheStoredReferralOnce() {
        val referrer = "utm_source=store&flipit=https%3A%2F%2Fflip.example%2Fabc"
        // Feeds an install-referrer broadcast whose flipit parameter holds the encoded link; the
        // handler stores a redirect in shared preferences, which waitFor polls because the store
        // is not immediate.
        ReferredHandler().onReceive(manager.appContext, Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer))
        waitFor { manager.sharedPreferences.contains("key_playstore_flipit_redirect") }
        launch()
        val started = nextStarted()
        assertEquals(SectionActivity::class.java.name, started.component!!.className)
        assertEquals("sid/topic/tech", started.getStringExtra("extra_section_id"))
        // The key is gone after the launch, so the redirect opens only once.
        assertFalse(manager.sharedPreferences.contains("key_playstore_flipit_redirect"))
    }

    @Test
    fun aReferralThatArrivesAfterTheFirstScreenIsUpOpensItsSectionOnce() {
        // A replay subject hands the lengthened-URL response to subscribers that join after it is
        // emitted; toSerialized makes emissions from several threads safe.
        TermsOfUse.lengthenUrlSubject = ReplaySubject.create<LengthenURLResponse>().toSerialized()
        launch()
        Robolectric.buildActivity(HomeCarouselActivity::class.java, nextStarted()).setup()
        val referrer = "utm_source=store&flipit=https%3A%2F%2Fflip.example%2Fabc"
        ReferredHandler().onReceive(manager.appContext, Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer))
        // Peeking leaves the start queued for the read below; the second read finding nothing
        // shows the section opened once.
        waitFor { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        assertEquals("sid/topic/tech", nextStarted().getStringExtra("extra_section_id"))
        assertNull(nextStarted())
    }

    /** A signed-out first launch runs the new user's onboarding: Make a board offers the first-run topic, whose tap asks for an account. */
    @Test
    fun aSignedOutFirstLaunchOffersTheFirstRunTopicAndAsksForAnAccount() {
        launch()
        val home = Robolectric.buildActivity(HomeCarouselActivity::class.java, nextStarted()).setup().get()
        // Waits for the carousel's last page to hold one child, the topic picker, before reading
        // it.
        val topics = home.homeCarousel.carouselAdapter.let { adapter -> waitFor { adapter.lastPage?.childCount == 1 }; adapter.lastPage!! }
        assertEquals(listOf("Food"), shownTexts(topics).take(1))
        topics.getChildAt(0).performClick()
        assertTrue("Create an account" in shownTexts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun laterLaunchOnAPhoneOpensTheHomeCarousel() {
        signIn("ann@example.com")
        val activity = launch()
        assertEquals(HomeCarouselActivity::class.java.name, nextStarted().component!!.className)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    fun laterLaunchOnATabletOpensTheTabletHome() {
        signIn("ann@example.com")
        val activity = launch()
        assertEquals(TabletTocActivity::class.java.name, nextStarted().component!!.className)
        // A tablet-sized configuration gets the tablet home and lets the user choose the
        // orientation, where a phone is held to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, activity.requestedOrientation)
    }

    @Test
    fun notTheTaskRootItStopsUnlessACustomShortcutStartedIt() {
        // When it is not the task root, a plain launch starts nothing; the custom-shortcut extra
        // overrides that, opens the home carousel and sets the launch source to app_icon.
        launch(taskRoot = false)
        assertNull(nextStarted())
        launch(taskRoot = false, extras = Intent().putExtra("from_custom_shortcut", true))
        assertEquals(HomeCarouselActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("app_icon", manager.launchFrom)
    }
}
