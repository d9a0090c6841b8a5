/*
 * Stores terms acceptance in app preferences and shows a terms dialog on phones until the user
 * taps continue. Tapping continue logs a usage event, dismisses the dialog and stores acceptance,
 * so later calls to showTermsOfUseDialog return at once. The object also holds a shared replaying
 * subject for URL lengthening responses, and it loads the first-launch section config from assets.
 */
package flipboard.terms

import android.view.View
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.TermsDialog
import flipboard.gui.section.LeadItemPicker
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.booleanPreference
import flipboard.toolbox.events.EventBus
import flipboard.toolbox.usage.UsageEvent
import rx.subjects.ReplaySubject
import rx.subjects.Subject

/**
 * Carry out terms of use checks.
 */
object TermsOfUse {
    val listeners = EventBus<TermsState>()

    /* Terms-of-use acceptance. */

    private var hasAcceptedTermsOfUse: Boolean by AppPreferences.get().booleanPreference(defaultValue = false)

    fun setAccepted(accepted: Boolean) {
        hasAcceptedTermsOfUse = accepted
    }


    fun showTermsOfUseDialog(activity: FlipboardActivity, navFrom: String) {
        if (hasAcceptedTermsOfUse) {
            return
        }

        // The dialog is only shown when the device check passes
        val termsDialog = if (FlipboardManager.instance.getDeviceInfo().isPhone()) {
            TermsDialog(activity)
        } else {
            return
        }

        val termsDialogView = activity.layoutInflater.inflate(R.layout.terms_of_use_dialog, null, false)
        val termsDialogContinueButton = termsDialogView.findViewById<View>(R.id.terms_of_use_dialog_continue_button)
        termsDialogContinueButton.setOnClickListener {
            // Submit usage event for accepting the terms of user dialog
            val acceptEvent = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            acceptEvent.set(UsageEvent.CommonEventData.type, "accept_terms")
            acceptEvent.submit()

            // dismiss dialog
            termsDialog.dismiss()

            // set hasAcceptedTermsOfUse boolean based on button click and continue
            setAccepted(true)
        }

        val tv = termsDialogView.findViewById<TextView>(R.id.terms_of_use_dialog_terms)
        LeadItemPicker.setupTermsText(tv, navFrom)

        termsDialog.setContentView(termsDialogView)
        termsDialog.setDismissible(false)
        termsDialog.setCanceledOnTouchOutside(false)
        // Cancelling finishes the host activity, so leaving the dialog without tapping continue
        // also leaves the screen.
        termsDialog.setOnCancelListener { dialog -> activity.finish() }

        termsDialog.show()
    }

    /**
     * Replays every earlier response to each new subscriber. toSerialized keeps emissions from
     * several threads from overlapping.
     */
    @JvmField var lengthenUrlSubject: Subject<LengthenURLResponse, LengthenURLResponse> = ReplaySubject.create<LengthenURLResponse>().toSerialized()

    /**
     * @return the first-launch config loaded from the assets, or null when the load fails.
     */
    fun loadFirstLaunchConfig(): ConfigFirstLaunch? {
        val instance = FlipboardManager.instance
        // Tries the asset name with the string-resource prefix first, and falls back to the plain
        // name only when that load returns null.
        return instance
            .loadJsonAsset(instance.appContext, instance.appContext.getString(R.string.asset_prefix) + "firstLaunchSections.json", ConfigFirstLaunch::class.java)
            ?: instance.loadJsonAsset(instance.appContext, "firstLaunchSections.json", ConfigFirstLaunch::class.java)
    }
}
