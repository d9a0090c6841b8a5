package flipboard.activities

import android.support.v7.app.AppCompatActivity
import flipboard.toolbox.ForegroundTracker

/**
 * The base of the app's activities.
 */
open class FlipboardActivity : AppCompatActivity() {

    open val pageName: String get() = javaClass.simpleName

    override fun onStart() {
        super.onStart()
        ForegroundTracker.onStarted(this)
    }

    override fun onStop() {
        super.onStop()
        ForegroundTracker.onStopped(this)
    }

    companion object {
        const val EXTRA_WIDGET_TYPE = "extra_widget_type"
        const val EXTRA_WIDGET_METHOD = "extra_widget_method"
    }
}
