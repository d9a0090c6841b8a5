/*
 * Each activity in the launch chain is built with the intent that started it. The loop ends at the
 * first activity that does not finish, and the test waits for that home carousel to have items
 * before printing and checking its section.
 */
package flipboard

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.ServerTest
import flipboard.service.signIn
import flipboard.service.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (`mvn -B -ntp -q test -Dtest=StartApp`): with the server stand-in up and
 * ann@example.com signed in, the launcher's intent starts the app; the activities it starts are
 * followed until one stays, and that screen is printed.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp : ServerTest() {
    @Test
    fun start() {
        signIn("ann@example.com")
        var intent: Intent? = manager.appContext.packageManager.getLaunchIntentForPackage(manager.appContext.packageName)
        lateinit var activity: Activity
        // An activity that finishes in onCreate is not started or resumed. Its next started
        // intent, read from its shadow, becomes the next one built, and a null intent or an
        // unfinished activity ends the loop.
        while (intent != null) {
            println("start " + intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).create()
            activity = controller.get()
            if (!activity.isFinishing) controller.start().postCreate(null).resume().visible()
            intent = if (activity.isFinishing) shadowOf(activity).nextStartedActivity else null
        }
        // waitFor polls until the carousel's current section has items. Idling the looper
        // afterwards lets posted view updates land before printing.
        waitFor { (activity as? HomeCarouselActivity)?.homeCarousel?.currentSection?.items?.isNotEmpty() == true }
        shadowOf(activity.mainLooper).idle()
        println("screen " + activity.javaClass.name)
        printViews(activity.window.decorView, "  ")
        assertTrue((activity as HomeCarouselActivity).homeCarousel.currentSection?.feedTitle == "Technology")
    }

    private fun printViews(view: View, indent: String) {
        // Views that are not shown are skipped together with their children. Ids without a
        // resource entry name print nothing instead of failing.
        if (!view.isShown) return
        val id = if (view.id > 0) try { " #" + view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.let { " \"" + it.text + "\"" } ?: ""
        println(indent + view.javaClass.simpleName + id + text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it), "$indent  ") }
    }
}
