/*
 * Builds the profile-completion form shown before joining a group: a welcome title and
 * description, an avatar picker, and name and bio fields prefilled from the "flipboard" account.
 * The join button is enabled only while both fields are non-blank and an avatar has been chosen,
 * and the text watcher and avatar callback re-run that check. A tap validates lengths, shows
 * loading and sends a profile update. JoinGroupAction then joins the group when the update
 * completes, and JoinFailureAction restores the button on error. activity, section, joinButton and
 * joinSuccessCallback are internal because those two action classes use them.
 */
package flipboard.gui.community

import android.text.Editable
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.AvatarChooser
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.events.SubscriberAdapter
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMainThread
import flipboard.util.bindTo

class GroupJoinView(
        internal val activity: FlipboardActivity,
        internal val section: Section,
        navFrom: String,
        internal val joinSuccessCallback: () -> Unit) {

    /**
     * Inflated with no parent; the caller places contentView into its own container.
     */
    val contentView = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)

    private val titleView: TextView = contentView.findViewById(R.id.community_group_join_title)
    private val descriptionView: TextView = contentView.findViewById(R.id.community_group_join_description)
    private val avatarView: ImageView = contentView.findViewById(R.id.community_group_join_avatar)
    private val nameEditText: FLEditText = contentView.findViewById(R.id.community_group_join_full_name)
    private val bioEditText: FLEditText = contentView.findViewById(R.id.community_group_join_bio)
    internal val joinButton: IconButton = contentView.findViewById(R.id.community_group_join_button)

    /**
     * The avatar URI is one of the conditions for enabling the button, so choosing an avatar
     * triggers a fresh check.
     */
    private val avatarHelper = AvatarChooser(activity, avatarView) {
        updateJoinButton()
    }

    /**
     * Both limits are compared against trimmed lengths in the validators below.
     */
    private val nameMaxLength = activity.resources.getInteger(R.integer.user_full_name_max_length)
    private val bioMaxLength = activity.resources.getInteger(R.integer.user_bio_max_length)

    init {

        titleView.text = Format.format(activity.resources.getString(R.string.community_group_join_welcome_title), section.title)
        descriptionView.text = Format.format(activity.resources.getString(R.string.community_group_join_welcome_description), section.title)

        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(e: Editable) {
                updateJoinButton()
            }
        }

        // The account may be null, in which case both fields start empty.
        val account = FlipboardManager.instance.user.getAccount("flipboard")

        nameEditText.setText(account?.name)
        nameEditText.addTextChangedListener(textWatcher)
        // Trims before counting. "  Ann  " counts as 3 characters and passes if nameMaxLength is
        // at least 3, while an all-space name fails as required. errorMessage is set for each
        // reason so the field shows the right error.
        nameEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                val len = text.trim().length
                if (len == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    return false
                }
                if (len > nameMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    return false
                }
                return true
            }
        })

        bioEditText.setText(account?.profile?.description)
        bioEditText.addTextChangedListener(textWatcher)
        // Same rules as the name field, using bioMaxLength.
        bioEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                val len = text.trim().length
                if (len == 0) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_required)
                    return false
                }
                if (len > bioMaxLength) {
                    errorMessage = activity.resources.getString(R.string.fl_account_reason_too_long)
                    return false
                }
                return true
            }
        })
        // Computes the initial enabled state from the prefilled fields; no avatar is chosen yet.
        updateJoinButton()

        joinButton.setOnClickListener {

            val flipboardManager = FlipboardManager.instance
            // With no "flipboard" account the tap does nothing.
            val flipboardAccount = flipboardManager.user.getAccount("flipboard") ?: return@setOnClickListener
            // The validators' length limits apply before anything is sent.
            if (!(nameEditText.validate() and bioEditText.validate())) return@setOnClickListener
            // `and` evaluates both validate() calls, so both fields show their errors at once. The
            // values sent are the trimmed texts.
            val fullName = nameEditText.text!!.trim().toString()
            val bio = bioEditText.text!!.trim().toString()
            // The button is enabled only with a chosen avatar, so uri is normally set by the time
            // of a tap.
            val profileImageUrl = avatarHelper.uri

            // Loading is cleared later by JoinFailureAction or by JoinGroupAction's termination
            // step.
            joinButton.showLoading(activity.resources.getString(R.string.join_group_progress_text))

            // the group is joined only once the profile update has completed
            flipboardManager.updateAccountProfile(fullName, profileImageUrl, bio, flipboardAccount.username)
                    .observeOnMainThread()
                    .bindTo(activity)
                    .doOnCompleted(JoinGroupAction(this, flipboardAccount, fullName, bio, profileImageUrl, flipboardManager, navFrom))
                    .doOnError(JoinFailureAction(this))
                    .subscribe(SubscriberAdapter())
        }
    }

    /**
     * All three conditions must hold. For example, name "Ann" with bio "   " disables the button
     * and dims its text to white_30.
     */
    private fun updateJoinButton() {
        val enabled = !nameEditText.text!!.trim().isBlank() && !bioEditText.text!!.trim().isBlank() && avatarHelper.uri != null
        joinButton.setTextColor(activity.getColorCompat(if (enabled) R.color.white else R.color.white_30))
        joinButton.isEnabled = enabled
    }
}
