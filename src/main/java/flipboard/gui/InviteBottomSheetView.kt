package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.acceptContributorInvite
import flipboard.model.Invite
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.util.getActivity

/**
 * The sheet that invites the user to contribute to a magazine: the magazine's background, the
 * inviter's avatar and byline, the title, and below them an action dialog, which the caller fills
 * and adds.
 */
class InviteBottomSheetView(activity: FlipboardActivity) : LinearLayout(activity) {
    val backgroundImageView: ImageView
    val avatarImageView: ImageView
    val titleTextView: TextView
    val authorTextView: TextView
    val actionDialog = ActionDialogView(activity)

    init {
        orientation = VERTICAL
        setBackgroundColor(context.getColorCompat(R.color.white))
        LayoutInflater.from(activity).inflate(R.layout.invite_bottom_sheet, this)
        backgroundImageView = findViewById(R.id.invite_bottom_sheet_background)
        avatarImageView = findViewById(R.id.invite_bottom_sheet_avatar)
        titleTextView = findViewById(R.id.invite_bottom_sheet_title)
        authorTextView = findViewById(R.id.invite_bottom_sheet_author)
    }

    /** A title, a description and up to two buttons, each hidden until set. */
    class ActionDialogView(context: Context) : LinearLayout(context) {
        val titleTextView: TextView
        val descriptionTextView: TextView
        val actionButtonPrimary: Button
        val actionButtonSecondary: Button

        init {
            orientation = VERTICAL
            LayoutInflater.from(context).inflate(R.layout.invite_action_dialog, this)
            titleTextView = findViewById(R.id.action_dialog_title)
            descriptionTextView = findViewById(R.id.action_dialog_description)
            actionButtonPrimary = findViewById(R.id.action_dialog_button_primary)
            actionButtonSecondary = findViewById(R.id.action_dialog_button_secondary)
        }
    }

    /** Accepts the invite; onDismissed hears whether the user joined. */
    class InviteAcceptClickListener(
            private val inviteBottomSheetView: InviteBottomSheetView,
            private val section: Section,
            private val invite: Invite,
            private val onDismissed: (Boolean) -> Unit
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            // One tap only: the button stays off while the invite is accepted.
            view.isEnabled = false
            acceptContributorInvite(inviteBottomSheetView.getActivity(), section, invite, onDismissed)
        }
    }

    /** Declines for now: onDismissed hears that the user did not join. */
    class InviteNotNowClickListener(private val onDismissed: (Boolean) -> Unit) : View.OnClickListener {
        override fun onClick(view: View) {
            onDismissed(false)
        }
    }
}
