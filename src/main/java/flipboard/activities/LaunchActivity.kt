/*
 * Initializes the core, chooses where the app should start and then always finishes itself. It
 * quits at once when it is not the task root, unless started from a custom shortcut. Otherwise it
 * sets the screen orientation and logs widget taps. On first launch it opens a stored Play Store
 * referral URL if that parses to a successful lengthen response, or else starts the article intent
 * flagged for referral subscription. On later launches it starts the root screen from
 * createIntent.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import flipboard.app.CoreInitializer
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.iterators.Json
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.usage.UsageEvents
import flipboard.util.ArticleIntents
import flipboard.util.Log
import flipboard.util.UrlLengthenHelper

class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CoreInitializer.initialize(this)

        val isFromCustomShortcut = intent.getBooleanExtra("from_custom_shortcut", false)
        // When this activity is not the root of its task and did not come from a custom shortcut,
        // it finishes without starting anything, so the existing task is left as it is.
        if (!isTaskRoot && !isFromCustomShortcut) {
            finish()
            return
        }

        if (isFromCustomShortcut) {
            FlipboardManager.instance.setLaunchFrom("app_icon")
        }

        // Phones lock to portrait unless the "always_allow_rotation" preference is set; tablets
        // always follow the user's rotation setting.
        requestedOrientation = if (!FlipboardManager.instance.isTablet) {
            if (FlipboardManager.instance.sharedPreferences.getBoolean("always_allow_rotation", false)) {
                ActivityInfo.SCREEN_ORIENTATION_USER
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            ActivityInfo.SCREEN_ORIENTATION_USER
        }

        val applaunch = intent.getStringExtra("launch_from")
        if ("widget" == applaunch) {
            UsageEvents.logWidgetTap(intent, null, null, null)
        }

        //Check if first launch, and use PlayStore referral if available
        if (FlipboardManager.instance.isFirstLaunch()) {
            val playStoreRef = FlipboardManager.instance.sharedPreferences.getString("key_playstore_flipit_redirect", null)
            var lengthenURLResponse: LengthenURLResponse? = null

            if (!playStoreRef.isNullOrBlank()) {
                Log.mainLog.info("LaunchActivity has a playstore referral")
                // The stored referral is JSON text parsed into a LengthenURLResponse; the response
                // stays null when the preference is missing or blank.
                lengthenURLResponse = Json.fromJson<LengthenURLResponse>(playStoreRef!!, LengthenURLResponse::class.java)
            }

            //needs a valid URL resp
            if (UrlLengthenHelper.isLengthenSuccessful(lengthenURLResponse)) {
                Log.mainLog.info("LaunchActivity handling flipit referral")
                UrlLengthenHelper.openLengthenedUrl(this, lengthenURLResponse!!.result, "firstlaunch", null)
                // The referral preference is removed only after its URL was opened, so a missing
                // or unsuccessful response leaves it untouched.
                val editor = FlipboardManager.instance.sharedPreferences.edit()
                editor.remove("key_playstore_flipit_redirect")
                editor.apply()
            } else {
                Log.mainLog.info("LaunchActivity - either no or not a valid lengthenURLResponse")
                val intent = ArticleIntents.create(this)
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra("subscribe_to_play_store_referral", true)
                startActivity(intent)
            }
        } else {
            startActivity(createIntent(this, "startup"))
        }

        // Every path that gets past the task-root check ends here, so this activity never stays on
        // the back stack.
        finish()
    }

    companion object {
        /**
         * Picks the root screen: HomeCarouselActivity, which receives navFrom, when the root
         * screen style is HOME_CAROUSEL; otherwise TabletTocActivity, which is not given navFrom.
         */
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent {
            if (FlipboardManager.instance.rootScreenStyle == FlipboardManager.RootScreenStyle.HOME_CAROUSEL) {
                return HomeCarouselActivity.createIntent(context, navFrom, null)
            }
            return TabletTocActivity.createIntent(context, null)
        }
    }
}
