/*
 * Shows a BoardView in a dialog whose height fills the screen and whose width wraps the board,
 * with the navigation source set to toc.
 */
package flipboard.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.board.BoardView
import flipboard.toolbox.ActivityUtils

class ProfileDialogFragment : BaseDialogFragment() {
    private var boardView: BoardView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val activity = ActivityUtils.findActivity(inflater.context) as FlipboardActivity
        boardView = BoardView(activity).apply {
            setNavFrom("toc")
        }
        return boardView
    }

    override fun onStart() {
        super.onStart()
        // The dialog window is sized in onStart, when it exists: the width wraps the board and the
        // height matches the parent.
        dialog!!.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        // The reference is cleared before the base teardown so the fragment does not keep the
        // destroyed board.
        boardView = null
        super.onDestroyView()
    }
}
