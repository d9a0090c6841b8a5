package flipboard.activities

import android.app.ProgressDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.customtabs.CustomTabsSession
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import com.flipboard.bottomsheet.BottomSheetLayout
import android.view.KeyEvent
import flipboard.app.flipping.FlippingController
import flipboard.app.CoreInitializer
import flipboard.app.R
import flipboard.app.flipping.FlipPager
import flipboard.flip.FlipView
import flipboard.gui.dialog.DialogBuilder
import flipboard.model.FeedItem
import flipboard.model.LengthenURLResponse
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.gui.actionbar.FLToolbar
import flipboard.terms.TermsOfUse
import flipboard.toolbox.ForegroundTracker
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountHelper
import flipboard.util.Callback
import flipboard.util.FirstLaunchHelper
import flipboard.util.Log
import flipboard.util.UrlLengthenHelper
import flipboard.util.getOnboardingState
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

    /** Hears the back key before the screen does; true when it took the press. */
    interface OnBackPressedListener {
        fun onBackPressed(): Boolean
    }

    interface ResultCallback {
        fun onActivityResult(resultCode: Int, intent: Intent?)
    }

    /** Shows short messages and errors to the user. */
    inner class Notifier {
        fun showMessage(message: String) = Toast.makeText(this@FlipboardActivity, message, Toast.LENGTH_SHORT).show()

        fun showError(message: String) = Toast.makeText(this@FlipboardActivity, message, Toast.LENGTH_LONG).show()
    }

    /** A spinner dialog with a message, up from show until dismiss or finishProgress. */
    inner class ProgressIndicator {
        private var messageId = 0
        private var dialog: ProgressDialog? = null

        fun setMessage(resId: Int) = apply { messageId = resId }

        fun show() = apply {
            dialog?.dismiss()
            dialog = ProgressDialog.show(this@FlipboardActivity, null, getString(messageId), true)
        }

        fun dismiss() {
            dialog?.dismiss()
            dialog = null
        }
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

    val toaster: Notifier get() = notifier

    val progressDialog by lazy { ProgressIndicator() }

    fun finishProgress() = progressDialog.dismiss()

    /** Whether the activity closes with the system's transition; false closes it without one. */
    var defaultBehaviorEnabled = true
    private var active = false

    /** The time the screen was resumed before its last pause, and when it was resumed (0 while paused). */
    @JvmField
    var timeSpentMs = 0L
    @JvmField
    var resumedAtMs = 0L

    open val pageName: String get() = javaClass.simpleName

    fun getNotifier() = notifier

    /** The screen's toolbar, where it has one; fragments without their own add their menu handling to it. */
    var toolbar: FLToolbar? = null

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

    /** The activity's content, wrapped so that a bottom sheet can show over it. */
    val bottomSheetLayout: BottomSheetLayout by lazy { BottomSheetLayout(this) }

    override fun setContentView(layoutResID: Int) = setContentView(layoutInflater.inflate(layoutResID, bottomSheetLayout, false))

    override fun setContentView(view: View) = setContentView(view, view.layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

    override fun setContentView(view: View, params: ViewGroup.LayoutParams) {
        view.layoutParams = params
        bottomSheetLayout.setContentView(view)
        super.setContentView(bottomSheetLayout)
    }

    /** Set by a subclass that finishes while it is being created, so that it skips its setup. */
    var finishingEarly = false

    /** Opened from a link outside the app. */
    val externalLaunch: Boolean get() = intent.action == Intent.ACTION_VIEW

    /** Neither finishing nor destroyed, so it can still show dialogs and sheets. */
    val isAlive: Boolean get() = !isFinishing && !isDestroyed

    /** Drops the window's own title bar: these screens draw their own. Call before setContentView. */
    fun prepareWindow() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
    }

    /** The section this screen shows, if any: by default the one the intent names, if the user has it. */
    open fun getSection(): Section? = FlipboardManager.instance.user.findSectionByRemoteId(intent.getStringExtra("extra_section_id"))

    /** The id of the item the intent names, on screens that show one. */
    val itemId: String? get() = intent.getStringExtra("extra_current_item")

    /** The item this screen shows: the one of the section itemId names, once found. */
    var feedItem: FeedItem? = null

    /** Whether the screen was opened from within the app, rather than from a link outside it. */
    var openedInApp = true

    /** Set by the screens that show an item. */
    var isDetailScreen = false

    /** Cleared by item pages that take sideways swipes themselves. */
    var swipeBackEnabled = true

    val handler = Handler(Looper.getMainLooper())

    /** Whether the screen shows inside the Briefing panel; this build has none. */
    val isInBriefing = false

    /** The URL of what the screen shows, if any. */
    open fun getCurrentUrl(): String? = null

    /** The view that holds the screen's content. */
    fun getRootContentView(): View = bottomSheetLayout

    /** The view the screen shows under its bottom sheet, as given to setContentView. */
    fun getContentView(): View? = bottomSheetLayout.contentView

    /** The view a flip into a magazine starts from. */
    fun getFlipTarget(): View = getRootContentView()

    /** Phones stay in portrait unless "always_allow_rotation" is set; tablets follow the user. */
    open fun applyOrientation() {
        requestedOrientation = if (!flipboardManager.isTablet && !flipboardManager.sharedPreferences.getBoolean("always_allow_rotation", false)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }

    fun updateForConfiguration() = applyOrientation()

    /** Closes an item's screen; one opened from outside the app goes on to the app's home. */
    fun closeDetail() {
        if (!openedInApp) startActivity(LaunchActivity.createIntent(this, "detail"))
        finish()
    }

    /** The items this screen shows, if any. */
    open fun getFeedItems(): List<FeedItem>? = null

    /** Whether the activity is in front of the user. */
    fun isActive() = active

    fun canShowDialog() = active && !isFinishing

    fun showDialog(dialog: Dialog) {
        if (!isFinishing) dialog.show()
    }

    fun dismissDialog(dialog: DialogInterface) = dialog.dismiss()

    /** Closes the screen by fading it out. */
    fun playExitTransition() = overridePendingTransition(0, android.R.anim.fade_out)

    /** The transition the screen closes with when the user leaves it. */
    protected open fun overrideExitTransition() = playExitTransition()

    /** What flips the screen's pages; none unless the screen flips. */
    open fun getFlippingController(): FlippingController? = null

    /**
     * Whether the window keeps its default action bar; screens that draw their own header clear it
     * in onCreate.
     */
    var defaultFeatureEnabled = true

    private var flipView: FlipView? = null

    /**
     * Makes the app's core ready; called before super.onCreate.
     */
    fun prepareCreate() {
        CoreInitializer.initialize(this)
    }

    /**
     * The arrow keys that no view takes flip the pages of flipView.
     */
    fun attachFlipView(flipView: FlipView) {
        this.flipView = flipView
    }

    private var detailFlipView: FlipPager? = null

    fun attachFlipView(flipView: FlipPager) {
        detailFlipView = flipView
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (!defaultFeatureEnabled) supportActionBar?.hide()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = flipView?.executeKeyEvent(event) == true || detailFlipView?.executeKeyEvent(event) == true || super.onKeyDown(keyCode, event)

    /**
     * Starts an activity whose result goes to callback.
     */
    fun startActivityForResult(intent: Intent, requestCode: Int, callback: ResultCallback) {
        resultCallbacks[requestCode] = callback
        startActivityForResult(intent, requestCode)
    }

    /**
     * Starts an activity with options (such as its animation) whose result goes to callback.
     */
    fun startActivityWithCallback(intent: Intent, requestCode: Int, callback: ResultCallback, options: Bundle?) {
        resultCallbacks[requestCode] = callback
        startActivityForResult(intent, requestCode, options)
    }

    val log: Log get() = Log.mainLog

    /** The session custom tabs opened from this activity use; none when not connected. */
    var customTabsSession: CustomTabsSession? = null

    /** Told once when the user comes back from a custom tab this activity opened. */
    var customTabsCallback: OnLeaveListener? = null

    /** Whether another activity of the app started this one. */
    val launchedByActivity: Boolean get() = intent.getBooleanExtra("launched_by_flipboard_activity", false)

    /** Lets what lies behind the window show through, for screens that are only a sheet. */
    fun setUpWindow() {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    private val onBackPressedListeners = CopyOnWriteArrayList<OnBackPressedListener>()

    fun addOnBackPressedListener(listener: OnBackPressedListener) {
        onBackPressedListeners.add(listener)
    }

    fun removeOnBackPressedListener(listener: OnBackPressedListener) {
        onBackPressedListeners.remove(listener)
    }

    /** The last listener added hears the press first; the screen goes back when none takes it. */
    override fun onBackPressed() {
        if (onBackPressedListeners.reversed().none { it.onBackPressed() }) super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultCallbacks.remove(requestCode)?.onActivityResult(resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activities.add(this)
        openedInApp = !externalLaunch
        feedItem = getSection()?.findItemById(itemId)
        // The first-launch screen (ArticleIntents.create): the terms, the first-launch dialogs, and a referral that arrives late.
        if (savedInstanceState == null && intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // A signed-out new user's onboarding runs once, before the home reads its state.
            if (!FlipboardManager.instance.user.isLoggedIn && getOnboardingState() == 1) AccountHelper.finishOnboarding(false, "firstlaunch")
            TermsOfUse.showTermsOfUseDialog(this, "firstlaunch")
            FirstLaunchHelper.showFirstLaunchDialogs(this)
            TermsOfUse.lengthenUrlSubject.takeFirst { UrlLengthenHelper.isLengthenSuccessful(it) }.observeOnMainThread()
                    .subscribe(object : SubscriberAdapter<LengthenURLResponse>() {
                        override fun onNext(response: LengthenURLResponse) = UrlLengthenHelper.openLengthenedUrl(this@FlipboardActivity, response.result, "firstlaunch", null)
                    })
        }
    }

    override fun onStart() {
        super.onStart()
        ForegroundTracker.onStarted(this)
    }

    override fun onResume() {
        super.onResume()
        active = true
        resumedAtMs = System.currentTimeMillis()
        FlipboardManager.instance.setCurrentActivity(this)
        customTabsCallback?.let {
            customTabsCallback = null
            it.onLeave()
        }
    }

    override fun onPause() {
        active = false
        timeSpentMs += System.currentTimeMillis() - resumedAtMs
        resumedAtMs = 0L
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

    override fun finish() {
        super.finish()
        if (!defaultBehaviorEnabled) overridePendingTransition(0, 0)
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

/** The section the activity shows, as a property. */
val FlipboardActivity.section: Section? get() = getSection()
