package flipboard.gui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient

/**
 * Shows a web page's video full screen, in the view the page hands over, until dismissed; the
 * listener hears of the dismissal.
 */
class FLVideoDialogFragment : BaseDialogFragment() {
    private var customView: View? = null
    private var callback: WebChromeClient.CustomViewCallback? = null
    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    fun setCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        customView = view
        this.callback = callback
    }

    /** Hands the video's view back to its page. */
    fun clearCustomView() {
        (customView?.parent as? ViewGroup)?.removeView(customView)
        callback?.onCustomViewHidden()
        customView = null
        callback = null
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
            Dialog(requireActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply { customView?.let { setContentView(it) } }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismiss(this)
    }
}
