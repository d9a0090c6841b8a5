/*
 * Makes a ContentGuideView the fragment's whole view and passes it the screen it was reached from
 * whenever visibility changes. The view reference is held only between onCreateView and
 * onDestroyView.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import flipboard.gui.board.ContentGuideView

class BoardFragment : LifecycleFragment() {

    private var boardView: ContentGuideView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val context = inflater.context
        boardView = ContentGuideView(context)
        return boardView;
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference means later visibility calls skip the destroyed view.
        boardView = null
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        boardView?.apply {
            val args = this@BoardFragment.arguments
            // Falls back to "simple_content_guide" when there are no arguments or no such key.
            val from = args?.getString("flipboard_nav_from") ?: "simple_content_guide"
            setNavFrom(from)
        }
    }
}
