package flipboard.gui.section

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.service.Section

/**
 * Stands in for an item while its section loads: a spinner under the section's title, or a note
 * that the item can't be found.
 */
class SectionDetailView(context: Context, section: Section?, navFrom: String?) : FrameLayout(context) {
    init {
        View.inflate(context, R.layout.section_detail, this)
        findViewById<TextView>(R.id.section_detail_title).text = section?.title
    }

    fun showLoading() {
        findViewById<View>(R.id.section_detail_loading).visibility = View.VISIBLE
        findViewById<View>(R.id.section_detail_no_content).visibility = View.GONE
    }

    fun showNoContent() {
        findViewById<View>(R.id.section_detail_loading).visibility = View.GONE
        findViewById<View>(R.id.section_detail_no_content).visibility = View.VISIBLE
    }
}
