package flipboard.activities

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import flipboard.app.R
import flipboard.gui.dialog.DialogBuilder
import flipboard.service.FlipboardManager
import flipboard.toolbox.ForegroundTracker
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Callback
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The base of the app's activities: foreground tracking, results handed to callbacks, messages
 * and dialogs.
 */
open class FlipboardActivity : AppCompatActivity() {
    /** Told when the user leaves what the activity opened, such as a custom tab. */
    interface OnLeaveListener {
        fun onLeave()
    }

    interface ResultCallback {
        fun onActivityResult(resultCode: Int, intent: Intent?)
    }

    /** Shows short messages and errors to the user. */
    inner class Notifier {
        fun showMessage(message: String) = Toast.makeText(this@FlipboardActivity, message, Toast.LENGTH_SHORT).show()

        fun showError(message: String) = Toast.makeText(this@FlipboardActivity, message, Toast.LENGTH_LONG).show()
    }

    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.instance

    /** Whether a service's sign-in page is showing. */
    @JvmField
    var loginWebActive = false

    /** Whether the activity's content is set up. */
    @JvmField
    var contentReady = false

    private val resultCallbacks = HashMap<Int, ResultCallback>()
    private val notifier = Notifier()
    private var active = false

    open val pageName: String get() = javaClass.simpleName

    fun getNotifier() = notifier

    private var usageStart = 0L

    /** Starts timing the user's time on this screen. */
    fun startUsageTracking() {
        usageStart = SystemClock.elapsedRealtime()
    }

    /** Reports the time since startUsageTracking as a usage event. */
    fun stopUsageTracking() {
        if (usageStart > 0) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, pageName)
                    .set(UsageEvent.CommonEventData.time_spent, SystemClock.elapsedRealtime() - usageStart)
                    .submit()
            usageStart = 0L
        }
    }

    /** Whether the activity is in front of the user. */
    fun isActive() = active

    fun canShowDialog() = active && !isFinishing

    fun showDialog(dialog: Dialog) {
        if (!isFinishing) dialog.show()
    }

    fun dismissDialog(dialog: DialogInterface) = dialog.dismiss()

    /** Closes the screen by fading it out. */
    fun playExitTransition() = overridePendingTransition(0, android.R.anim.fade_out)

    /**
     * Starts an activity whose result goes to callback.
     */
    fun startActivityForResult(intent: Intent, requestCode: Int, callback: ResultCallback) {
        resultCallbacks[requestCode] = callback
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks.remove(requestCode)?.onActivityResult(resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activities.add(this)
    }

    override fun onStart() {
        super.onStart()
        ForegroundTracker.onStarted(this)
    }

    override fun onResume() {
        super.onResume()
        active = true
        FlipboardManager.instance.setCurrentActivity(this)
    }

    override fun onPause() {
        active = false
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        ForegroundTracker.onStopped(this)
    }

    override fun onDestroy() {
        activities.remove(this)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_WIDGET_TYPE = "extra_widget_type"
        const val EXTRA_WIDGET_METHOD = "extra_widget_method"

        private val activities = CopyOnWriteArrayList<FlipboardActivity>()

        @JvmStatic
        fun buildAlertDialog(titleId: Int, messageId: Int): DialogBuilder =
                DialogBuilder().setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.ok_button)

        /**
         * Calls callback with each live activity of the given type.
         */
        @JvmStatic
        fun forEachActivity(type: Class<*>, callback: Callback) {
            activities.filter { type.isInstance(it) }.forEach { callback.call(it) }
        }
    }
}
