/*
 * Drives a password-change screen: it inflates the form, validates both password fields, and
 * enables the submit button only while both pass. Submitting, by the button or by the keyboard's
 * done/enter key, sends the old and new passwords to the server off the main thread. The result
 * comes back on the main thread. On success, when Play Services is present and the account has a
 * screen name, the stored sign-in credential is deleted and saved again with the new password
 * before the activity closes. On failure it shows an error and restores the button.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.gms.auth.api.credentials.Credential
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.core.R
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.external.CredentialHandler
import flipboard.service.external.GoogleApiHelper
import flipboard.toolbox.ActivityUtils
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.events.SubscriberAdapter

class ChangePasswordPresenter(private val activity: FlipboardActivity) : GenericActivity.Presenter {
    private val title: String = activity.getString(R.string.change_password)
    private val pageId = "update_password"
    /**
     * The view is inflated with no parent, and the hosting activity attaches it after getView
     * returns it.
     */
    @SuppressLint("InflateParams")
    private val contentView: View = LayoutInflater.from(activity).inflate(R.layout.update_password, null)
    val existingPasswordField = contentView.findViewById<FLEditText>(R.id.update_password_existing)
    val newPasswordField = contentView.findViewById<FLEditText>(R.id.update_password_new)
    val submitButton = contentView.findViewById<IconButton>(R.id.update_password_button)
    private val disabledTintColor = activity.getColorCompat(R.color.gray_medium)
    private val enabledTintColor = activity.getColorCompat(R.color.brand_red)
    private val disabledTextColor = activity.getColorCompat(R.color.white_30)
    private val enabledTextColor = activity.getColorCompat(R.color.white)
    /**
     * Null when Play Services is unavailable. In that case onResult does nothing and a successful
     * change closes the activity without touching stored credentials.
     */
    val credentialHelper = if (GoogleApiHelper.isGooglePlayServicesAvailable(activity)) CredentialHandler(activity) else null

    init {
        // One shared instance checks both fields, and isNotBlank makes all-whitespace input fail,
        // for example "   ".
        val requiredValidator = object : METValidator(activity.getString(R.string.fl_account_reason_required)) {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = text.isNotBlank()
        }
        existingPasswordField.addValidator(requiredValidator)
        newPasswordField.addValidator(requiredValidator)
                .addValidator(object : METValidator(activity.getString(R.string.password_minimum_length_info)) {
                    // Counts raw characters, spaces included, so "abcde" (5) fails and "abcdef"
                    // (6) passes.
                    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = text.length >= 6
                })
        // Re-runs both validations on every edit in either field, so the button tracks the pair,
        // not just the field being typed in.
        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                setSubmitEnabled(existingPasswordField.validate() && newPasswordField.validate())
            }
        }

        existingPasswordField.addTextChangedListener(textWatcher)
        newPasswordField.addTextChangedListener(textWatcher)

        val onEditorActionListener = object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // The key event is null for most soft-keyboard actions, so IME_ACTION_DONE covers
                // those and the KEYCODE_ENTER check covers hardware keys. Returning false when a
                // field is invalid leaves the key for default handling.
                val consumed = (actionId == EditorInfo.IME_ACTION_DONE || (event != null &&
                        event.keyCode == KeyEvent.KEYCODE_ENTER)) && existingPasswordField.validate() && newPasswordField.validate()
                if (consumed) {
                    submitPasswordChange()
                }
                return consumed
            }

        }
        existingPasswordField.setOnEditorActionListener(onEditorActionListener)
        newPasswordField.setOnEditorActionListener(onEditorActionListener)

        // No validation happens here, because a disabled view delivers no clicks and the text
        // watcher only enables the button when both fields validate.
        submitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                submitPasswordChange()
            }
        })

        // Both fields start empty, so the button begins disabled until the watcher sees valid
        // text.
        setSubmitEnabled(false)
    }

    override fun getTitle(): String {
        return title
    }

    override fun getKey(): String = pageId

    override fun getView(): View {
        return contentView
    }

    /**
     * Keeps the enabled flag and both colours in step, so the button never looks active while
     * disabled or the reverse.
     */
    fun setSubmitEnabled(enabled: Boolean) {
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledTintColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledTintColor)
        }
    }

    /**
     * Forwards activity results so the credential handler can finish a flow it started, such as a
     * save that needed user confirmation.
     */
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        credentialHelper?.handleCredentialResult(requestCode, resultCode, data)
    }

    fun submitPasswordChange() {
        // Guarded by isClickable, so repeat taps or keystrokes while this check is false start no
        // second request.
        if (submitButton.isClickable) {
            submitButton.showLoading(activity.getString(R.string.updating_account))
            val newPassword = newPasswordField.text.toString()
            // The call runs on the IO scheduler and doOnNext runs on the main thread, because it
            // touches views and the activity. SubscriberAdapter only starts the chain.
            FlipboardManager.instance.flapClient.api.changePassword(existingPasswordField.text.toString(), newPassword).subscribeOnIo().observeOnMainThread().doOnNext { response ->
                if (response.success) {
                    ActivityUtils.hideKeyboard(activity)
                    // Credential handling is skipped and the activity closes straight away unless
                    // a "flipboard" account with a screen name exists and credentialHelper is
                    // non-null.
                    val account = FlipboardManager.instance.user.getAccount("flipboard")
                    val gmsCredentialsClient = credentialHelper
                    if (account?.screenName != null && gmsCredentialsClient != null) {
                        val accountId = account.screenName
                        // Remove the stored credential, then store one with the new password
                        val credentialCallback = {
                            success: Boolean ->
                            val username = if (success) account.screenName else account.email
                            gmsCredentialsClient.saveCredential(activity, username, newPassword) {
                                activity.finish()
                            }
                        }
                        val deleteCredential = Credential.Builder(accountId).build()
                        // The save waits for the delete to complete: the callback saves under the
                        // screen name when it receives true, falls back to the email when it
                        // receives false, and only finishes the activity after the save callback
                        // runs.
                        gmsCredentialsClient.credentialsClient.delete(deleteCredential).addOnCompleteListener(CredentialHandler.TaskCompleteCallback(credentialCallback))
                    } else {
                        activity.finish()
                    }
                } else {
                    // The network check comes first and overrides any server text. A blank or null
                    // server message then falls back to a generic failure string.
                    var errormessage = response.errormessage
                    val networkMonitor = FlipboardManager.instance.networkMonitor
                    if (!networkMonitor.isNetworkEnabled) {
                        errormessage = activity.getString(R.string.network_not_available)
                    } else if (errormessage.isNullOrBlank()) {
                        errormessage = activity.getString(R.string.updateaccount_failed_title)
                    }
                    activity.getNotifier().showError(errormessage)
                    // doOnTerminate also calls hideLoading, so the button is restored even if the
                    // stream ends with an error instead of a response.
                    submitButton.hideLoading()
                }
            }.doOnTerminate { submitButton.hideLoading() }.subscribe(SubscriberAdapter())
        }
    }
}
