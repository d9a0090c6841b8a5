package flipboard.util

import android.content.Intent
import android.net.Uri
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.ActionDialog
import flipboard.gui.dialog.DialogBuilder
import flipboard.service.ConfigHolder
import flipboard.service.FlipboardManager

/**
 * The prompt that asks the user to rate the app.
 */
object RatingPrompt {
    private val activity get() = FlipboardManager.instance.currentActivity as? FlipboardActivity

    /**
     * A prompt can be shown only over an activity that can show a dialog.
     */
    @JvmStatic
    fun isRatingAllowed() = activity?.canShowDialog() == true

    /**
     * Rate opens the store page; the answer (yes, later, no) is kept in rate_state.
     */
    @JvmStatic
    fun showRatingPrompt() {
        val activity = activity ?: return
        val prefs = FlipboardManager.instance.sharedPreferences
        prefs.edit().putInt("rate_me_shown_count", prefs.getInt("rate_me_shown_count", 0) + 1).apply()
        DialogBuilder().setTitle(R.string.rate_me_title).setMessage(R.string.rate_me_message)
                .setPositiveButton(R.string.rate_me_button).setNegativeButton(R.string.not_now_button)
                .setListener(object : ActionDialog() {
                    override fun onPositiveClick(dialog: DialogFragment) {
                        prefs.edit().putString("rate_state", "yes").apply()
                        ConfigHolder.getConfig().appRatingURL?.let { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) }
                    }

                    override fun onNegativeClick(dialog: DialogFragment) {
                        prefs.edit().putString("rate_state", "later").putLong("rate_time", System.currentTimeMillis()).apply()
                    }
                }).show(activity, "rate_me")
    }
}
