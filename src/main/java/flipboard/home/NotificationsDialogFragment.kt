/*
 * Shows notifications in a dialog. onCreateView builds a NotificationsPresenter for the hosting
 * FlipboardActivity, starts and initializes it, and returns its view. onDismiss stops that same
 * presenter.
 */
package flipboard.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.notifications.NotificationsPresenter
import flipboard.toolbox.ActivityUtils

class NotificationsDialogFragment : BaseDialogFragment() {

    lateinit var notificationsPresenter: NotificationsPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The presenter takes the FlipboardActivity found behind the inflater's context, so the
        // cast fails if the host is any other kind of activity.
        val activity = ActivityUtils.findActivity(inflater.context) as FlipboardActivity
        notificationsPresenter = NotificationsPresenter(activity).apply {
            start()
            initialize(null)
        }
        return notificationsPresenter.view
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        notificationsPresenter.stop()
    }
}
