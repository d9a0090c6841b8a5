/*
 * Shows search in a side dialog. onCreateView builds a SearchPresenter and returns its view,
 * onViewCreated initializes the presenter once that view exists, and onDismiss stops it. The
 * presenter is lateinit and set only in onCreateView, so both later calls depend on that method
 * having run first.
 */
package flipboard.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.search.SearchPresenter
import flipboard.toolbox.ActivityUtils

class SearchDialogFragment : BaseDialogFragment() {
    lateinit var searchPresenter: SearchPresenter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = ActivityUtils.findActivity(inflater.context) as FlipboardActivity
        searchPresenter = SearchPresenter(activity, container)
        return searchPresenter.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchPresenter.initialize(null)
    }

    override fun onStart() {
        super.onStart()
        // The width comes from the tablet content-drawer row dimension, which keeps the dialog as
        // wide as that column, while the height fills the screen.
        dialog!!.window!!.setLayout(resources.getDimensionPixelSize(R.dimen.content_drawer_right_row_width_tablet), WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        searchPresenter.stop()
    }
}
