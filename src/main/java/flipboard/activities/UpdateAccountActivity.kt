/*
 * Edits the signed-in user's Flipboard account: name, username, bio, avatar and profile privacy.
 * onCreate fills the fields from the stored account and wires each edit to updateSaveButton, which
 * enables saving only when every field validates. A privacy change first opens a confirmation
 * dialog, whose listeners either save the new setting or flip the switch back. submitUpdate
 * collects the trimmed values, shows a progress dialog and starts the update with an
 * UpdateObserver, and UpdateResultRunnable handles the result on the UI thread.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.app.R
import flipboard.gui.AvatarChooser
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindInt
import flipboard.gui.bindView
import flipboard.gui.dialog.ProgressDialog
import flipboard.gui.dialog.StyledAlertDialog
import flipboard.service.FlipboardManager
import flipboard.service.UpdateAccountCallback
import flipboard.service.ConfigHolder
import flipboard.toolbox.getColorCompat
import flipboard.util.AccountErrorHelper
import flipboard.util.ArticleIntents

/**
 * @Description Activity lets users change their name and bio information
 */
class UpdateAccountActivity : FlipboardActivity() {

    /**
     * This is set in onCreate only after the account is found. submitUpdate reads it, so
     * submitUpdate must not run on an activity that returned early.
     */
    private lateinit var avatarChooser: AvatarChooser
    private val nameEditText: MaterialEditText by bindView(R.id.update_account_name_edittext)
    private val usernameEditText: UsernameEditText by bindView(R.id.update_account_edit_username)
    private val bioEditText: MaterialEditText by bindView(R.id.update_account_edit_bio)
    private val privateToggleSwitch: CompoundButton by bindView(R.id.update_account_toggle_private)
    private val changePasswordButton: TextView by bindView(R.id.update_account_password)
    private val actionBarButton: TextView by bindView(R.id.update_button)
    private val userFullNameMaxLength: Int by bindInt(R.integer.user_full_name_max_length)
    private val userBioMaxLength: Int by bindInt(R.integer.user_bio_max_length)

    override val pageName: String
        get() = "account_update"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the activity is already finishing after super.onCreate, no layout or listener is set
        // up.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.updateaccount)
        // This fires on every checked change, including the programmatic flips from the privacy
        // listeners and the initial value set further down. onPrivacyChanged ignores any value
        // that equals the stored setting.
        privateToggleSwitch.setOnCheckedChangeListener { _, checked -> onPrivacyChanged(this@UpdateAccountActivity, checked) }
        changePasswordButton.setOnClickListener {
            val intent = Intent(this@UpdateAccountActivity, GenericActivity::class.java)
            intent.putExtra("extra_type", 0)
            this@UpdateAccountActivity.startActivity(intent)
        }
        actionBarButton.setOnClickListener { submitUpdate(this@UpdateAccountActivity) }

        // If the parent switch button is tapped, toggle the switch.
        findViewById<View>(R.id.update_account_toggle_private_container).setOnClickListener { getPrivateSwitch(this@UpdateAccountActivity).toggle() }


        // Without a Flipboard account the screen closes and the error helper is called. Returning
        // here leaves avatarChooser unset and the fields empty.
        val account = FlipboardManager.instance.user.getAccount("flipboard") ?: run {
            finish()
            AccountErrorHelper.handleMissingAccount(null, null, "flipboard", true)
            return
        }

        avatarChooser = AvatarChooser(this, findViewById<View>(R.id.update_account_avatar) as ImageView)
        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                updateSaveButton()
            }
        })
        // Length is measured after trimming, so a name of only spaces counts as empty.
        // errorMessage is set for each case because the validator starts with an empty message.
        // For example, "  Ann  " has length 3.
        nameEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                val length = text.trim().length
                if (length == 0) {
                    errorMessage = getString(R.string.fl_account_reason_required)
                    return false
                } else if (length > userFullNameMaxLength) {
                    errorMessage = getString(R.string.fl_account_reason_too_long)
                    return false
                }
                return true
            }
        })

        usernameEditText.setText(account.getUsername())
        // The username field reports its own state changes, and updateSaveButton reads its isValid
        // flag.
        usernameEditText.setOnStateChanged { updateSaveButton() }

        bioEditText.setText(account.getProfile().description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable) {
                updateSaveButton()
            }
        })
        // Bio length counts every character, spaces included, and an empty bio is valid.
        bioEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return text.length <= userBioMaxLength
            }
        })


        // This is set after the listener is attached. Because the value equals the stored setting,
        // onPrivacyChanged returns at once and no dialog opens.
        privateToggleSwitch.isChecked = FlipboardManager.instance.user.privateProfile


        findViewById<View>(R.id.update_account_more).setOnClickListener {
            val helpUrlString = ConfigHolder.getConfig().accountHelpURLString
            // If the config has no help URL, tapping the link does nothing.
            if (helpUrlString != null) {
                ArticleIntents.openUrl(this@UpdateAccountActivity, null, FlipboardManager.instance.prepareUrl(helpUrlString), "profile")
            }
        }
    }

    fun updateSaveButton() {
        // validate() runs the field's validators and shows their errors. && stops at the first
        // failing check, so an invalid name leaves the username and bio unchecked.
        val enabled = nameEditText.validate() &&
                usernameEditText.isValid &&
                bioEditText.validate()
        actionBarButton.isEnabled = enabled
        actionBarButton.setTextColor(getColorCompat(if (enabled) R.color.text_white else R.color.text_lightgray))
    }

    companion object {

        /**
         * Gives the listener classes access to the private switch so they can flip it back.
         */
        @JvmStatic
        fun getPrivateSwitch(activity: UpdateAccountActivity): CompoundButton {
            return activity.privateToggleSwitch
        }

        @JvmStatic
        fun onPrivacyChanged(activity: UpdateAccountActivity, isChecked: Boolean) {
            // This is also reached when a listener reverts the switch. The reverted value equals
            // the stored one, so this return keeps a second dialog from opening.
            if (FlipboardManager.instance.user.privateProfile == isChecked) {
                return  // Making no change.
            }
            val titleId: Int
            val messageId: Int
            val buttonTextId: Int
            if (isChecked) {
                titleId = R.string.private_account_confirm_alert_title
                messageId = R.string.private_account_confirm_alert_message
                buttonTextId = R.string.private_account_confirm_button
            } else {
                titleId = R.string.public_account_confirm_alert_title
                messageId = R.string.public_account_confirm_alert_message
                buttonTextId = R.string.ok_button
            }
            with(StyledAlertDialog.AlertDialogBuilder(activity)) {
                setTitle(titleId)
                setMessage(messageId)
                setPositiveButton(buttonTextId, PrivacyConfirmListener(activity, titleId, messageId, buttonTextId, isChecked))
                // di.cancel() runs the OnCancelListener, so both the cancel button and backing out
                // revert the switch through PrivacyCancelListener.
                setNegativeButton(R.string.cancel_button) { di, _ -> di.cancel() }
                setOnCancelListener(PrivacyCancelListener(activity, titleId, messageId, buttonTextId, isChecked))
                show()
            }
        }

        @JvmStatic
        fun submitUpdate(activity: UpdateAccountActivity) {
            // In read-only mode nothing is sent and no progress dialog appears.
            if (FlipboardManager.instance.isReadOnly()) {
                return
            }
            // Values are trimmed here; the name's length checks ran on its trimmed text too.
            val fullName = activity.nameEditText.text.toString().trim()
            val bio = activity.bioEditText.text.toString().trim()
            val newUsername = activity.usernameEditText.text.toString().trim()
            val avatar = activity.avatarChooser.avatarUrl
            // UpdateResultRunnable dismisses this dialog on either outcome, and
            // ProgressCancelListener dismisses it if the user backs out.
            val progress = ProgressDialog(activity, R.string.updating_account)
            progress.setOnCancelListener(ProgressCancelListener(activity))
            activity.showDialog(progress)

            // The observer keeps the submitted values, so that on success the local account is
            // updated with exactly what was sent.
            val observer = UpdateObserver<FlipboardManager, FlipboardManager.UpdateAccountMessage, Any>(activity, newUsername, fullName, bio, avatar, progress)
            with(FlipboardManager.instance) {
                flap.updateAccount(user, fullName, bio, avatar, newUsername,
                        UpdateAccountCallback(this, observer))
            }
        }
    }

}
