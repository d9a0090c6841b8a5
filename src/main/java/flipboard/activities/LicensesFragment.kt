/*
 * Shows the licenses page bundled in the app's assets inside a WebView that the fragment builds in
 * code rather than inflating from a layout.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

class LicensesFragment : LifecycleFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val attributionView = WebView(activity)
        attributionView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The android_asset path reads from the APK's assets folder, so the page needs no network.
        attributionView.loadUrl("file:///android_asset/licenses.html")
        return attributionView
    }

    companion object {
        @JvmStatic
        fun newInstance(): LicensesFragment {
            return LicensesFragment()
        }
    }
}
