/*
 * Checks that OOMTest picks the same group on repeated calls for a fixed install id, which
 * SeededApplication stores as udid before starting the core.
 */
package flipboard.abtest

import android.app.Application
import android.content.Context
import flipboard.abtest.testcase.OOMTest
import flipboard.app.CoreInitializer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts the core as the app does, on an install whose id is known. */
class SeededApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // commit writes synchronously, so the udid is saved before CoreInitializer.initialize
        // runs.
        getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit().putString("udid", "seed-7").commit()
        CoreInitializer.initialize(this)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = SeededApplication::class)
class OOMTestTest {
    @Test
    fun installIdPicksAStableGroup() {
        // Calling twice checks that the choice is stable, not drawn afresh per call.
        assertEquals(OOMTest.TestGroup.CONTROL_2, OOMTest.chooseTestGroup())
        assertEquals(OOMTest.TestGroup.CONTROL_2, OOMTest.chooseTestGroup())
        assertEquals("231:3", AbTestTracker.getRunningExperimentsList())
    }
}
