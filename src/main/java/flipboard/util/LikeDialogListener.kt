/*
 * Handles the buttons of an ActionDialog tied to liking an item. A positive click starts a login:
 * the app's own login flow for the flipboard service, or ServiceLoginActivity for any other
 * service. That activity's result either retries the like on targetItem or reverts item's liked
 * flag. Dismissing the dialog or clicking negative reverts the flag straight away.
 */
package flipboard.util

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.dialog.ActionDialog
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Section

class LikeDialogListener(private val activity: FlipboardActivity, private val service: ConfigService,
 private val item: FeedItem, private val navFrom: String, private val targetItem: FeedItem,
 private val section: Section) : ActionDialog() {

    /**
     * This is always true, so each !wasLiked below sets item.liked to false, and likeItem always
     * receives true.
     */
    private val wasLiked = true

    override fun onPositiveClick(dialog: DialogFragment) {
        // The flipboard branch registers no result callback, so item.liked stays as it was on this
        // path.
        if (service.id == "flipboard") {
            ArticleIntents.openLoginFlow(activity, navFrom)
        } else {
            // Log in to the service first, then retry the like
            val intent = Intent(activity, ServiceLoginActivity::class.java)
            intent.putExtra("service", service.id)
            intent.putExtra("viewSectionAfterSuccess", false)
            intent.putExtra("extra_usage_login_opened_from",
                    "usageSocialLoginOriginSocialAction")

            // Request code 201; the callback receives the login result, and RESULT_OK retries the
            // like through ItemActions.likeItem on targetItem with the same section and navFrom.
            activity.startActivityForResult(intent, 201,
                    object : FlipboardActivity.ResultCallback {
                        override fun onActivityResult(resultCode: Int, data: Intent?) {
                            if (resultCode == Activity.RESULT_OK) {
                                ItemActions.likeItem(service, targetItem, wasLiked, activity, section, navFrom)
                            } else {
                                item.liked = !wasLiked
                            }
                        }
                    })
        }
    }

    override fun onDismiss(dialog: DialogFragment) {
        item.liked = !wasLiked
    }

    override fun onNegativeClick(dialog: DialogFragment) {
        item.liked = !wasLiked
    }

}
