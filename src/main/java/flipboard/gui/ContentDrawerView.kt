package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import flipboard.app.R

/**
 * A drawer list under its toolbar; a message shows while the list is empty.
 */
class ContentDrawerView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    @JvmField
    val drawerAdapter = ContentDrawerListAdapter(context)

    /** The key of the page that follows the rows shown. */
    var pageKey: String? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        val list = findViewById<ListView>(R.id.menu_list_common)
        list.adapter = drawerAdapter
        list.emptyView = findViewById(R.id.content_drawer_empty)
    }

    /**
     * Shows the message while the list is empty; may be called from any thread.
     */
    fun setEmptyMessage(resId: Int) {
        post { findViewById<TextView>(R.id.content_drawer_empty).setText(resId) }
    }
}
