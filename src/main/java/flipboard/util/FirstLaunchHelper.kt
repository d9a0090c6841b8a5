/*
 * Runs the start-up checks and first-launch dialogs for an activity, and records first-launch
 * usage events. showFirstLaunchDialogs picks at most one dialog, from an intent extra or a stored
 * preference flag. Confirming that dialog, or having neither, leads to scheduleDelayedCheck, which
 * posts a single compatibility check guarded by the shared checkScheduled flag. That check shows
 * its warning only when shouldShowWarning allows it, and shouldShowWarning rate-limits warnings
 * through timestamps kept in the app preferences. The log methods build UsageEvent records whose
 * method field comes from getUserMethod, and addFirstRunSections adds the configured default
 * sections to the current user.
 */
package flipboard.util

import android.support.v4.app.DialogFragment
import android.text.format.DateUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.terms.TermsOfUse
import flipboard.toolbox.usage.UsageEvent

object FirstLaunchHelper {
    /**
     * Set when a delayed check is posted. It is cleared only by clearCheckScheduled, or when the
     * activity is not resumed at the time the task runs, so schedule calls in between do nothing.
     */
    private var checkScheduled = false

    /**
     * Lets a later scheduleCheck or showFirstLaunchDialogs post a new check after one has already
     * been posted.
     */
    fun clearCheckScheduled() {
        checkScheduled = false
    }

    /**
     * Are things as they should be when starting the app?
     */
    fun scheduleCheck(flipboardActivity: FlipboardActivity) {
        // The dialog confirm buttons use this 300 ms delay, while showFirstLaunchDialogs waits
        // 1500 ms when it shows no dialog.
        scheduleDelayedCheck(flipboardActivity, 300)
    }

    /**
     * Shows at most one dialog. The invite extra is checked first, then the smartlink preference,
     * and each is removed before its dialog appears so that it shows only once. With neither
     * present, the check is scheduled directly.
     */
    fun showFirstLaunchDialogs(flipboardActivity: FlipboardActivity) {
        val intent = flipboardActivity.intent

        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // Removing the extra keeps this dialog from appearing again if this method runs a
            // second time on the same intent.
            intent.removeExtra("extra_show_invite_dialog")
            val builder = DialogBuilder()
            builder.setTitle(R.string.first_launch_required_title)
            builder.setMessage(R.string.first_launch_required_message)
            builder.setPositiveButton(R.string.ok_button)
            builder.setListener(object : ActionDialog() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    // Only the positive button schedules the check in this listener.
                    scheduleCheck(flipboardActivity)
                }
            })
            builder.show(flipboardActivity.supportFragmentManager, "account_required")
        } else if (FlipboardManager.instance.preferences.getBoolean("show_firstlaunch_smartlink_message", false)) {
            val prefs = FlipboardManager.instance.preferences
            val prefsEditor = prefs.edit()
            // The flag is removed with apply, so the in-memory preferences lose it at once and the
            // message shows only once.
            prefsEditor.remove("show_firstlaunch_smartlink_message")
            prefsEditor.apply()
            val confirmationDialog = DialogBuilder()
            confirmationDialog.setTitle(R.string.first_launch_get_started_button)
            confirmationDialog.setMessage(R.string.first_launch_after_smartlink_message)
            confirmationDialog.setPositiveButton(R.string.ok_button)
            confirmationDialog.setListener(object : ActionDialog() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    scheduleCheck(flipboardActivity)
                }
            })
            confirmationDialog.show(flipboardActivity.supportFragmentManager, "smartlink_message")
        } else {
            scheduleDelayedCheck(flipboardActivity, 1500)
        }
    }

    private fun scheduleDelayedCheck(flipboardActivity: FlipboardActivity, delayMillis: Long) {
        // Returns early while a check is pending or after one has run, so calls from several entry
        // points post at most one task.
        if (checkScheduled) {
            return
        }
        checkScheduled = true
        FlipboardManager.instance.postDelayed(delayMillis) {
            // If the activity is no longer resumed when the delay ends, the flag is reset so that
            // a later call can try again, and no dialog is shown.
            if (!flipboardActivity.isResumed) {
                checkScheduled = false
                return@postDelayed
            } else if (!FlipboardManager.instance.compatibilityChecked) {
                // shouldShowWarning stamps its timestamps when it returns true, so reaching this
                // dialog counts as a shown warning.
                if (shouldShowWarning("compat")) {
                    val compatibilityWarningDialog = DialogBuilder()
                    compatibilityWarningDialog.setPositiveButton(R.string.ok_button)
                    compatibilityWarningDialog.setMessage(R.string.incompatible_device)
                    compatibilityWarningDialog.show(flipboardActivity.supportFragmentManager, "incompatible")
                }
            }
        }
    }

    /**
     * Returns false when the network monitor reports networking enabled. Otherwise it shows a
     * no-network dialog and returns true, so true means the user was just warned.
     */
    fun checkNetworkAvailable(flipboardActivity: FlipboardActivity): Boolean {
        if (FlipboardManager.instance.networkMonitor.isNetworkEnabled) {
            return false
        }

        val networkNotAvailableDialog = DialogBuilder()
        networkNotAvailableDialog.setTitle(R.string.network_not_available)
        networkNotAvailableDialog.setMessage(R.string.audio_error_message_check_internet_connection)
        networkNotAvailableDialog.setPositiveButton(R.string.ok_button)
        networkNotAvailableDialog.show(flipboardActivity.supportFragmentManager, "no_network")
        return true
    }

    fun addFirstRunSections() {
        val config = TermsOfUse.loadFirstLaunchConfig()
        // With no config, or no default-section list, nothing is added.
        if (config == null || config.TopicPickerDefaultSections == null) {
            return
        }
        val user = FlipboardManager.instance.currentUser()

        val size = config.TopicPickerDefaultSections.size
        var i = 0
        for (freeSection in config.TopicPickerDefaultSections) {
            val section = Section(freeSection)
            // The second argument is true only for the last section. For example, with 3 sections
            // only index 2 passes true, and an empty list adds nothing.
            user.addSection(section, i == size - 1, "firstlaunch")
            i++
        }
    }

    /**
     * When isContinue is set, nav_from becomes "continue" and method becomes unknown. Otherwise
     * the event uses the given source and the value from getUserMethod.
     */
    fun logSignInTap(isContinue: Boolean, navFrom: String, signInMethod: AccountHelper.SignInMethod) {
        val eventBuilder = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
                .set(UsageEvent.CommonEventData.method, if (isContinue) UsageEvent.MethodEventData.unknown else getUserMethod())
                .set(UsageEvent.CommonEventData.target_id, signInMethod)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
        eventBuilder.submit()
    }

    fun logPageEnter(isContinue: Boolean, page: String, navFrom: String) {
        val eventBuilder: UsageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
                .set(UsageEvent.CommonEventData.method, if (isContinue) UsageEvent.MethodEventData.unknown else getUserMethod())
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
                .set(UsageEvent.CommonEventData.url, page)
        eventBuilder.submit(true)
    }

    fun logSignInExit(isContinue: Boolean, skipAdjust: Boolean, page: String, navFrom: String, method: AccountHelper.SignInMethod,
                              isExistingUser: Boolean, credential: AccountHelper.UserCredential?, result: Int) {

        // When result is 0, method follows the same isContinue rule as logSignInTap. Any other
        // result records existing_user or new_user, chosen by isExistingUser.
        val eventBuilder: UsageEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, if (isContinue) "continue" else navFrom)
                .set(UsageEvent.CommonEventData.method, if (result == 0) if (isContinue) UsageEvent.MethodEventData.unknown else getUserMethod() else if (isExistingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                .set(UsageEvent.CommonEventData.target_id, method)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.connect)
                .set(UsageEvent.CommonEventData.success, result)

        // Smart Lock details are added only when result is 1 and the credential came from Smart
        // Lock. item_type tells a saved credential apart from a sign-in hint.
        if (result == 1 && credential != null && credential.fromSmartLock) {
            eventBuilder.set(UsageEvent.CommonEventData.partner_id, "smartlock")
                    .set(UsageEvent.CommonEventData.item_type, if (credential.savedCredential) "saved_credential" else "sign_in_hint")
        }
        eventBuilder.set(UsageEvent.CommonEventData.url, page)
        eventBuilder.submit()

        // The Adjust event is sent only when result is 1 and the caller did not ask to skip it.
        if (!skipAdjust && result == 1) {
            Adjust.trackEvent(AdjustEvent("ADJUST_EVENT_TOKEN"))
        }
    }

    /**
     * Builds the event without submitting it and reads the onboarding state once. State 2 forces
     * new_user as the method, state 3 reports nav_from "home_carousel", and every other state
     * reports "firstlaunch". For example, state 3 gives the getUserMethod value together with
     * home_carousel.
     */
    fun createCategorySelectorEvent(action: UsageEvent.EventAction): UsageEvent {
        val onboardingState = getOnboardingState()
        return UsageEvent.create(action, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
                .set(UsageEvent.CommonEventData.method, if (onboardingState == 2) UsageEvent.MethodEventData.new_user else getUserMethod())
                .set(UsageEvent.CommonEventData.nav_from, if (onboardingState != 3) "firstlaunch" else "home_carousel")
    }

    /**
     * Logged-in users map to anonymous_user or existing_user by isAnonymous. Anyone not logged in
     * maps to unknown.
     */
    fun getUserMethod(): UsageEvent.MethodEventData {
        val user = FlipboardManager.instance.currentUser()
        if (user.isLoggedIn) {
            return if (user.isAnonymous) UsageEvent.MethodEventData.anonymous_user else UsageEvent.MethodEventData.existing_user
        }
        return UsageEvent.MethodEventData.unknown
    }

    /**
     * A true result stamps both times, so a second call right after returns false. A key is
     * suppressed for 7 days (604,800,000 ms) after its own last warning. Any warning suppresses
     * all keys for 24 hours (86,400,000 ms). A stored 0 means never warned.
     */
    fun shouldShowWarning(key: String): Boolean {
        val now = System.currentTimeMillis()
        val lastTimeWarned = FlipboardManager.instance.preferences.getLong("warned_" + key, 0)
        if (lastTimeWarned > 0 && now < lastTimeWarned + DateUtils.WEEK_IN_MILLIS) {
            return false
        }

        // For example, if the key was last warned 8 days ago and another key was warned 2 hours
        // ago, the per-key test passes but this shared 24-hour test returns false.
        val lastWarned = FlipboardManager.instance.preferences.getLong("warned_last", 0)
        if (lastWarned > 0 && now < lastWarned + DateUtils.DAY_IN_MILLIS) {
            return false
        }

        val warnedPrefs = FlipboardManager.instance.preferences
        val prefsEditor = warnedPrefs.edit()
        prefsEditor.putLong("warned_last", now)
        // Written under the same "warned_" plus key name that the per-key test reads.
        prefsEditor.putLong("warned_$key", now)
        prefsEditor.apply()

        return true
    }
}
