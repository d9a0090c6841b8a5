/*
 * Shows the app's launch and account alerts: the update prompt, the rating prompt hand-off, and
 * the limited-access, relogin, public-profile and email-confirmation dialogs. showLaunchPrompts is
 * the launch entry point. It reads the launch count, the remote config and stored preferences, may
 * show the update dialog through showUpdateAlert, and then decides whether to call RatingPrompt.
 * The update and rating checks both read and write the time stored under PREF_KEY_RATE_TIME, so a
 * write by one moves the starting point the other measures from. Relogin uses the manager's
 * isReloggingIn flag so a second relogin dialog is not opened while one is pending; the cancel,
 * negative and login-result paths clear it.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.R
import flipboard.gui.MessageDialog
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.gui.dialog.DialogListener
import flipboard.model.FlapObjectResult
import flipboard.toolbox.Format
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountErrorHelper
import flipboard.util.Callback
import flipboard.util.HelpLauncher
import flipboard.util.RatingPrompt
import rx.functions.Action1

/**
 * Displays various alerts used by the service.
 */

object ServiceAlerts {
    /**
     * Delegates to isBelowMinimumVersion. It returns true only when the config names a minimum
     * version that parses higher than currentVersion, and false when no minimum is configured.
     */
    fun isUpdateRequired(currentVersion: Long): Boolean {
        return isBelowMinimumVersion(currentVersion)
    }

    /**
     * Runs two independent checks on each call. The update check needs all of these: the cap is
     * not reached, more than a day has passed since the stored time, and there have been more than
     * minLaunchesToDisplayUpdate launches. The rating check runs only when the config has a rating
     * URL, and it may end in RatingPrompt.showRatingPrompt.
     */
    fun showLaunchPrompts(activity: Activity) {
        // check if the app has been upgraded
        val manager = FlipboardManager.instance
        val numberOfLaunches = manager.sessionLaunches
        val config = ConfigLoader.loadCurrentConfig()
        val timeNow = System.currentTimeMillis()
        val prefs = FlipboardManager.instance.preferences

        // Zero means no time has been stored yet; the rating check treats that case as its first
        // run.
        val startTime = prefs.getLong(PREF_KEY_RATE_TIME, 0)
        val updateAlertCount = prefs.getInt(PREF_KEY_UPDATE_ALERT_COUNT, 0)

        // A maxUpdateAlerts of zero or less turns the cap off. Example: max 3 with count 3 gives
        // true, so no more update alerts are shown; max 0 with count 50 gives false.
        val updateAlertCapReached = config.maxUpdateAlerts > 0 && updateAlertCount >= config.maxUpdateAlerts
        val currentVersionCode = currentVersionCode

        // The stored time must be more than a day old. Example: with timeNow 100,000,000 the
        // threshold is 100,000,000 − 86,400,000 = 13,600,000, so a startTime of 13,600,000 or
        // later blocks the alert.
        if (!updateAlertCapReached && startTime < timeNow - GRACE_PERIOD_BETWEEN_UPDATE_ALERTS &&
                numberOfLaunches > config.minLaunchesToDisplayUpdate) {
            val appLatestVersion = ConfigLoader.loadCurrentConfig().appLatestVersion
            // A missing latest-version string counts as no newer version; it does not cause an
            // error.
            val isNewerVersionAvailable = appLatestVersion != null &&
                    FlipboardManager.instance.parseVersion(appLatestVersion) > currentVersionCode
            if (isNewerVersionAvailable || isBelowMinimumVersion(currentVersionCode)) {
                // These are stored before the dialog is shown. The next launch within a day, or
                // any launch past the cap, then skips the alert even if this dialog is dismissed
                // at once.
                prefs.edit().run {
                    putLong(PREF_KEY_RATE_TIME, timeNow)
                    putInt(PREF_KEY_UPDATE_ALERT_COUNT, updateAlertCount + 1)
                    apply()
                }
                showUpdateAlert(activity)
            }
        }

        val ratingAllowed = RatingPrompt.isRatingAllowed()

        var alertDisplayed = false

        // check if we should show the rate me alert

        val ratingURL = config.appRatingURL
        // When the config has no rating URL, the whole rating check is skipped and no prompt is
        // shown.
        if (ratingURL != null) {
            val rateState = prefs.getString(PREF_KEY_RATE_STATE, null)
            var needRateAlert = false
            val rateLaunch = prefs.getInt(PREF_KEY_RATE_LAUNCH, 0)

            val rateMeShownCount = prefs.getInt(PREF_KEY_RATE_ME_SHOWN_COUNT, 0)

            val enoughTimesToRate = rateMeShownCount < ConfigLoader.loadCurrentConfig().maxTimesToDisplayRateMe
            // The prompt is considered only when three things hold: the stored answer is neither
            // "no" nor "yes" (null or "later" pass), the user has no pending alert, and the shown
            // count is below maxTimesToDisplayRateMe.
            if (!(rateState != null && (rateState == "no" || rateState == "yes")) &&
                    manager.getUser().getPendingAlert() == null && enoughTimesToRate) {

                // The first qualifying run only records the baseline launch count and time, so the
                // prompt can appear on a later launch at the earliest.
                if (startTime == 0L) {
                    // remember the launch count and time of the first check
                    prefs.edit().run {
                        putInt(PREF_KEY_RATE_LAUNCH, numberOfLaunches)
                        putLong(PREF_KEY_RATE_TIME, timeNow)
                        apply()
                    }
                } else {
                    // Config waits are in seconds and are turned into milliseconds by the *1000f
                    // below. After a "later" answer, the wait uses
                    // minTimeToDisplayRateMeAfterRateLater instead.
                    var differenceInSecondsSinceStartTime = config.minTimeToDisplayRateMe
                    if (rateState != null && rateState == "later") {
                        differenceInSecondsSinceStartTime = config.minTimeToDisplayRateMeAfterRateLater
                    }
                    // Example: startTime 1,000,000 with a wait of 3600 s gives 4,600,000, and any
                    // timeNow below that shows nothing. Once both waits have passed, the prompt
                    // also needs RatingPrompt to allow rating and minLaunchesToDisplayRateMe more
                    // launches than the baseline: a baseline of 10 with a minimum of 5 needs 15
                    // launches.
                    if (timeNow < startTime + differenceInSecondsSinceStartTime * 1000f) {
                    } else if (timeNow < startTime + config.minTimeToDisplayRateMe * 1000f) {
                    } else if (numberOfLaunches >= rateLaunch + config.minLaunchesToDisplayRateMe &&
                            ratingAllowed) {
                        needRateAlert = true
                    }
                }
            }
            if (needRateAlert) {
                alertDisplayed = true
            }
        }
        if (alertDisplayed) {
            RatingPrompt.showRatingPrompt()
        }
    }

    /**
     * Recomputed on each read with the same parseVersion used for the config versions, so all
     * comparisons share one scale.
     */
    private val currentVersionCode: Long
        get() {
            return FlipboardManager.instance.parseVersion(FlipboardManager.instance.version)
        }

    /**
     * Reloads the config on each call and returns false when no minimum is configured. Example: a
     * minimum that parses to 450 against a current code of 440 gives true.
     */
    private fun isBelowMinimumVersion(currentVersionCode: Long): Boolean {
        val config = ConfigLoader.loadCurrentConfig()
        val appMinimumVersion = config.appMinimumVersion
        return appMinimumVersion != null &&
                FlipboardManager.instance.parseVersion(appMinimumVersion) > currentVersionCode
    }

    /**
     * Builds the update dialog. When the build is below the minimum version, the dialog has no
     * cancel button and the usage event is tagged "forced"; cancelling it then finishes the
     * activity. The activity must be a FlipboardActivity, or the cast at show throws.
     */
    fun showUpdateAlert(activity: Activity) {
        val builder = DialogBuilder()
        val currentVersionCode = currentVersionCode
        // Submitted on dismiss with success 0, unless the update button has already set success to
        // 1.
        val updateAction = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        updateAction[UsageEvent.CommonEventData.type] = "update_app"
        updateAction[UsageEvent.CommonEventData.success] = 0
        builder.setListener(object : ActionDialog() {
            override fun onDismiss(dialog: DialogFragment) {
                super.onDismiss(dialog)
                updateAction.submit()
            }

            override fun onCancel(dialog: DialogFragment) {
                super.onCancel(dialog)
                // Re-checks the minimum version, so only a forced update closes the activity on
                // cancel; an optional update just closes the dialog.
                if (isUpdateRequired(currentVersionCode)) {
                    activity.finish()
                }
            }

            override fun onPositiveClick(dialog: DialogFragment) {
                super.onPositiveClick(dialog)
                val downloadURL = ConfigLoader.loadCurrentConfig().appDownloadURL
                // With no download URL configured, the button opens nothing but is still recorded
                // as success.
                if (downloadURL != null) {
                    // On devices flagged by isBnDevice, a store-details intent with a fixed
                    // product extra is started instead of opening the URL.
                    if (FlipboardManager.isBnDevice) {
                        val intent = Intent()
                        intent.action = "com.bn.sdk.shop.details"
                        intent.putExtra("product_details_ean", "2940043906816")
                        activity.startActivity(intent)
                    } else {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadURL)))
                    }
                }
                updateAction[UsageEvent.CommonEventData.success] = 1
            }
        })
        builder.setPositiveButton(R.string.update_button)
        if (isBelowMinimumVersion(currentVersionCode)) {
            updateAction[UsageEvent.CommonEventData.display_style] = "forced"
        } else {
            builder.setNegativeButton(R.string.cancel_button)
        }
        builder.setMessage(R.string.cn_upgrade_hidden_version_alert_message)

        builder.show((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    /** @return true if something was shown
     */
    @JvmStatic
    fun showLimitedAccessAlert(activity: FlipboardActivity, service: String, response: DialogListener): Boolean {
        AccountErrorHelper.log("FlipboardManager:tryShowLimitedAccessAlertForService")
        val configService = FlipboardManager.instance.getConfigService(service)
        var titleID = 0
        var messageID = 0
        // Only services loaded from the server and marked as subscription services can lead to an
        // alert; every other service returns false.
        if (configService != null && configService.fromServer && configService.isSubscriptionService) {
            val account = FlipboardManager.instance.getUser().getAccount(service)
            // A subscriber with full access leaves both ids at 0, so nothing is shown. A
            // subscriber with limited access gets the limited-access texts.
            if (account != null && account.isSubscriber()) {
                if (!account.hasFullAccess()) {
                    when (service) {
                        "nytimes" -> titleID = R.string.upgrade_alert_title
                        "ft" -> titleID = R.string.ft_login_standard_user_limited_access_alert_title
                    }

                    when (service) {
                        "nytimes" -> messageID = R.string.nyt_limited_access_alert_message
                        "ft" -> messageID = R.string.ft_login_standard_user_limited_access_alert_message
                    }
                }
            } else {
                // Non-subscribers get the subscription-required or upgrade texts; this includes
                // users who have no account for the service.
                when (service) {
                    "nytimes" -> titleID = R.string.subscription_required_alert_title
                    "ft" -> titleID = R.string.upgrade_alert_title
                }

                when (service) {
                    "nytimes" -> messageID = R.string.nyt_limited_access_alert_message
                    "ft" -> messageID = R.string.ft_login_free_user_limited_access_alert_message
                }
            }

            // Both ids stay 0 for any service other than the two keys matched above, so those
            // calls return false. The dialog also requires that the activity can show dialogs, and
            // response receives the button callbacks.
            if (titleID > 0 && messageID > 0 && activity.canShowDialog()) {
                val builder = FlipboardActivity.buildAlertDialog(titleID, messageID)
                builder.setListener(response)
                builder.show(activity.supportFragmentManager, "limited_access")
                return true
            }
        }
        return false
    }

    /**
     * Asks the user to log in to service again after its session expired. Nothing happens for a
     * null service, while a relogin is already in progress, or when the current activity is
     * missing or inactive; in those cases the flag is left unchanged.
     */
    fun showReloginDialog(service: String?) {
        val manager = FlipboardManager.instance
        manager.log.debug("relogin %s, isReloggingIn=%s", service, manager.isReloggingIn)

        if (service != null && !manager.isReloggingIn) {
            val configService = manager.getConfigService(service)

            val activity = manager.currentActivity as FlipboardActivity?
            if (activity != null && activity.isActive()) {
                // Set before the dialog is shown, so repeated expiry reports don't stack dialogs.
                // It is cleared on cancel, on the negative button, or when the login activity
                // returns.
                manager.isReloggingIn = true
                val builder = DialogBuilder()
                builder.setTitle(Format.format(manager.appContext.getString(R.string.session_expired_title_format), configService.name))
                builder.setMessage(Format.format(manager.appContext.getString(R.string.session_expired_message_format), configService.name))
                builder.setNegativeButton(R.string.cancel_button)
                builder.setPositiveButton(R.string.ok_button)
                builder.setListener(object : ActionDialog() {
                    override fun onNegativeClick(dialog: DialogFragment) {
                        super.onNegativeClick(dialog)
                        manager.isReloggingIn = false
                    }

                    override fun onCancel(dialog: DialogFragment) {
                        super.onCancel(dialog)
                        manager.isReloggingIn = false
                    }

                    override fun onPositiveClick(dialog: DialogFragment) {
                        super.onPositiveClick(dialog)
                        val user = manager.getUser()
                        val loginIntent = Intent(activity, ServiceLoginActivity::class.java)
                        loginIntent.putExtra("service", service)
                        loginIntent.putExtra("viewSectionAfterSuccess", true)
                        loginIntent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                        // Captured before login so that the result can be checked for a different
                        // user.
                        val oldAccount = user.getAccount(service)
                        // Uses request code 200. The callback runs when ServiceLoginActivity
                        // returns, whatever the result, and it releases the relogin flag before
                        // anything else.
                        activity.startActivityForResult(loginIntent, 200, object : FlipboardActivity.ResultCallback {
                            override fun onActivityResult(resultCode: Int, intent: Intent?) {
                                manager.isReloggingIn = false
                                if (resultCode == Activity.RESULT_OK) {
                                    val newAccount = user.getAccount(service)
                                    manager.log.info("relogin succeeded: old=%s, new=%s", oldAccount, newAccount)
                                    // A different user id means another person signed in, so the
                                    // service is reset instead of updated. The same id, or no old
                                    // account, updates the stored account.
                                    if (oldAccount != null && newAccount != null && oldAccount.getUserId() != newAccount.getUserId()) {
                                        // User changed.
                                        user.resetService(service)
                                    } else {
                                        user.updateAccount(newAccount)
                                    }
                                    // After a successful login, every open SectionActivity is
                                    // finished.
                                    FlipboardActivity.forEachActivity(SectionActivity::class.java, object : Callback {
                                        override fun call(`object`: Any) {
                                            (`object` as SectionActivity).finish()
                                        }
                                    })
                                } else {
                                    manager.log.info("relogin failed: %s", service)
                                }
                            }
                        })
                    }
                })
                builder.show(activity.supportFragmentManager, "relogin")
            }
        }
    }

    /**
     * Asks the user to make their profile public. forReason picks the title ("flip", "comment", or
     * any other value for post), and all three share the same message text.
     */
    fun showMakeProfilePublicDialog(activity: FlipboardActivity, forReason: String) {
        val builder = DialogBuilder()
        val titleRes = when (forReason) {
            "flip" -> R.string.public_profile_to_flip_title
            "comment" -> R.string.public_profile_to_comment_title
            else -> R.string.public_profile_to_post_title
        }
        builder.setTitle(titleRes)
        builder.setMessage(R.string.public_profile_to_comment_message)
        builder.setPositiveButton(R.string.public_profile_to_comment_make_public)
        builder.setNegativeButton(R.string.not_now_button)
        builder.setListener(object: ActionDialog() {
            override fun onPositiveClick(dialog: DialogFragment) {
                // Opens account settings from the builder's context, then dismisses the dialog
                // itself; these overrides don't call super.
                builder.startActivity(Intent(builder.context, UpdateAccountActivity::class.java))
                dialog.dismiss()
            }

            override fun onNegativeClick(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        builder.show(activity, "make_profile_public")
    }

    /**
     * Has two outcomes. With a null or empty email, it shows a prompt to contact support and
     * returns. Otherwise it shows a confirmation message naming email and origUserId, with a
     * resend button. sectionId and navFrom are used only in usage events.
     */
    fun showConfirmEmailDialog(activity: FlipboardActivity, sectionId: String?, origUserId: String?, email: String?, forReason: String, navFrom: String) {
        if (email == null || email.length == 0) {
            val builder = DialogBuilder()
            val titleRes = when (forReason) {
                "flip" -> R.string.require_email_address_to_flip
                "comment" -> R.string.require_email_address_to_comment
                else -> R.string.require_email_address_to_post
            }
            builder.setMessage(titleRes)
            builder.setPositiveButton(R.string.settings_contact_support)
            builder.setNegativeButton(R.string.not_now_button)
            builder.setListener(object : ActionDialog() {
                override fun onPositiveClick(dialog: DialogFragment) {
                    HelpLauncher.contactSupport(activity, "detail")
                    dialog.dismiss()
                }

                override fun onNegativeClick(dialog: DialogFragment) {
                    dialog.dismiss()
                }
            })
            builder.show(activity, "require_email")
            val usage = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
            usage.set(UsageEvent.CommonEventData.type, "require_email")
            usage.set(UsageEvent.CommonEventData.section_id, sectionId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()
            return
        }

        val title = activity.getString(R.string.confirm_email_header_title)
        val messageId = when (forReason) {
            "flip" -> R.string.confirm_email_to_flip_message
            "comment" -> R.string.confirm_email_to_comment_message
            else -> R.string.confirm_email_to_post_message
        }
        // The message resource is formatted with email as the first argument and origUserId as the
        // second.
        val message = activity.getString(messageId, email, origUserId)
        val builder = MessageDialog.create(activity, title, message)
        builder.setPositiveButton(R.string.verify_email_resend_email_button, {
            val manager = FlipboardManager.instance
            // The resend button calls updateEmail with the current address. The request runs on
            // the IO scheduler and its results arrive on the main thread, where the dialogs are
            // shown.
            val resendEmailObservable = manager.flapClient.api.updateEmail(email)
            // On success, a follow-up dialog offers to open an email app; an enter event is logged
            // for it, and exit events are logged for open_mail or not_now.
            resendEmailObservable.subscribeOnIo().observeOnMainThread().doOnNext(Action1<FlapObjectResult<String>> {
                val successBuilder = DialogBuilder()
                successBuilder.setTitle(R.string.confirm_email_follow_up_prompt_alert_title)
                successBuilder.setMessage(activity.getString(R.string.confirm_email_follow_up_prompt_alert_message, email))
                successBuilder.setPositiveButton(R.string.open_mail_button)
                successBuilder.setNegativeButton(R.string.not_now_button)
                successBuilder.setListener(object : ActionDialog() {

                    override fun onPositiveClick(dialog: DialogFragment) {
                        val usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                        usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                        usage.set(UsageEvent.CommonEventData.method, "open_mail")
                        usage.submit()
                        // makeMainSelectorActivity targets the main activity of whichever app
                        // handles the email category.
                        val intent = Intent.makeMainSelectorActivity("android.intent.action.MAIN", "android.intent.category.APP_EMAIL")
                        successBuilder.startActivity(intent)
                    }

                    // Cancelling this dialog is recorded with method not_now.
                    override fun onCancel(dialog: DialogFragment) {
                        val usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
                        usage.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                        usage.set(UsageEvent.CommonEventData.method, "not_now")
                        usage.submit()
                    }
                })
                successBuilder.show(activity, "confirm_success_dialog")
                val confirmEmailFollowupPrompt = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                confirmEmailFollowupPrompt.set(UsageEvent.CommonEventData.type, "confirm_email_prompt")
                confirmEmailFollowupPrompt.submit()
            }).doOnError(Action1<Throwable> {
                // On failure, only a generic error is shown through the activity's notifier.
                activity.getNotifier().showError(activity.getString(R.string.something_wrong_error_message))
            }).subscribe(SubscriberAdapter())
            // The tap is logged as soon as the request starts, before any result arrives.
            val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usage.set(UsageEvent.CommonEventData.method, "tap_send")
            usage.set(UsageEvent.CommonEventData.type, "confirm_email")
            usage.set(UsageEvent.CommonEventData.section_id, sectionId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()
        })
        builder.setNegativeButton(R.string.not_now_button, {
            val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            usage.set(UsageEvent.CommonEventData.method, "tap_not_now")
            usage.set(UsageEvent.CommonEventData.type, "confirm_email")
            usage.set(UsageEvent.CommonEventData.section_id, sectionId)
            usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usage.submit()
        })
        builder.show()

        // The display event for the confirmation dialog is submitted right after the dialog is
        // shown.
        val usage = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.general)
        usage.set(UsageEvent.CommonEventData.type, "confirm_email")
        usage.set(UsageEvent.CommonEventData.section_id, sectionId)
        usage.set(UsageEvent.CommonEventData.nav_from, navFrom)
        usage.submit()
    }

    /**
     * Preference keys. rate_time is read and written by both the update check and the rating
     * check.
     */
    private val PREF_KEY_RATE_TIME = "rate_time"
    private val PREF_KEY_RATE_STATE = "rate_state"
    private val PREF_KEY_RATE_LAUNCH = "rate_launch"
    private val PREF_KEY_RATE_ME_SHOWN_COUNT = "rate_me_shown_count"

    private val PREF_KEY_UPDATE_ALERT_COUNT = "update_alert_count"

    /**
     * One day in milliseconds as an Int: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val GRACE_PERIOD_BETWEEN_UPDATE_ALERTS = 24 * 60 * 60 * 1000
}
