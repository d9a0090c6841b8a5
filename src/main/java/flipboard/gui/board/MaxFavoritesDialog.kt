package flipboard.gui.board

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.toolbox.Format
import flipboard.toolbox.usage.UsageEvent

/**
 * Tells the user that the home holds no more pages, so title can't be added; Edit Home opens the
 * editor to make room.
 */
object MaxFavoritesDialog {
    fun show(activity: FlipboardActivity, title: String?) {
        DialogBuilder()
                .setTitle(R.string.max_favorites_title)
                .setMessage(Format.format(activity.getString(R.string.max_favorites_message_format), title))
                .setPositiveButton(R.string.edit_home)
                .setNegativeButton(R.string.cancel_button)
                .setListener(object : ActionDialog() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        HomeEditDialog(activity, UsageEvent.MethodEventData.home_carousel).show()
                    }
                })
                .show(activity, "max_favorites")
    }
}
