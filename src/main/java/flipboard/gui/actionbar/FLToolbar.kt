package flipboard.gui.actionbar

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import android.support.v7.widget.Toolbar
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.R
import flipboard.gui.item.WebDetailView
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.ActivityUtils
import flipboard.util.ItemActions

/**
 * The app's toolbar; several listeners can hear taps on its menu items.
 */
open class FLToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Toolbar(context, attrs) {
    private val menuItemClickListeners = ArrayList<Toolbar.OnMenuItemClickListener>()
    private var dividerPaint: Paint? = null
    private var item: FeedItem? = null
    private var canReply = false

    /** Whether the toolbar is light on dark. */
    var inverted = false

    /** The logo shown at the toolbar's start, if any. */
    var logoView: View? = null

    init {
        setOnMenuItemClickListener { item -> menuItemClickListeners.any { it.onMenuItemClick(item) } }
    }

    /**
     * Adds listener to those told of a tap on a menu item, in the order added, until one takes it.
     */
    fun addMenuItemClickListener(listener: Toolbar.OnMenuItemClickListener) {
        menuItemClickListeners.add(listener)
    }

    fun hasLogoView() = logoView != null

    /** Draws a line along the toolbar's bottom. */
    fun setDividerEnabled(enabled: Boolean) {
        dividerPaint = if (enabled) Paint().apply { color = 0x1f000000 } else null
        setWillNotDraw(!enabled)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        dividerPaint?.let { canvas.drawRect(0f, height - 1f, width.toFloat(), height.toFloat(), it) }
    }

    /**
     * With showNavigation, a back button at the start closes the screen; with toHome it goes on to
     * the app's home, for screens opened from outside the app.
     */
    fun setupNavigation(showNavigation: Boolean, toHome: Boolean, navFrom: String?) {
        if (!showNavigation) {
            navigationIcon = null
            return
        }
        setNavigationIcon(R.drawable.ic_arrow_back)
        setNavigationOnClickListener {
            val activity = ActivityUtils.findActivity(context)!!
            if (toHome) activity.startActivity(LaunchActivity.createIntent(activity, navFrom ?: "detail"))
            activity.finish()
        }
    }

    /**
     * Offers the actions on item (of the section, shown as displayItem): share, flip into a
     * magazine, and comment when canReply.
     */
    fun setItem(section: Section?, item: FeedItem?, canReply: Boolean, displayItem: FeedItem?, navFrom: String, usagePageRequired: Boolean) {
        this.item = item
        this.canReply = canReply
        menu.clear()
        if (item == null) return
        menu.add(0, R.id.item_action_share, 0, R.string.share_button)
        menu.add(0, R.id.item_action_flip, 0, R.string.flip_button)
        menu.add(0, R.id.item_action_comment, 0, R.string.comment_button)
        setOnMenuItemClickListener { menuItem -> menuItemClickListeners.any { it.onMenuItemClick(menuItem) } || onItemAction(menuItem, section, displayItem ?: item, navFrom) }
    }

    private fun onItemAction(menuItem: MenuItem, section: Section?, item: FeedItem, navFrom: String): Boolean {
        val activity = ActivityUtils.findActivity(context) as FlipboardActivity
        when (menuItem.itemId) {
            R.id.item_action_share -> ItemActions.shareItem(activity, item, section!!, navFrom, false)
            R.id.item_action_flip -> ItemActions.openFlip(activity, this, section, item, navFrom, null)
            R.id.item_action_comment -> ItemActions.openStatusItem(item, section!!, activity, navFrom, false)
            else -> return false
        }
        return true
    }

    /** Enables the item actions the item allows: share with a link, comment when replies are open. */
    fun refreshMenu() {
        menu.findItem(R.id.item_action_share)?.isEnabled = item?.sourceURL != null
        menu.findItem(R.id.item_action_comment)?.isVisible = canReply
    }

    /** The actions of a web page the user went to: open it in the browser, or share its link. */
    class WebMenuActionListener(private val toolbar: FLToolbar, private val webDetailView: WebDetailView, private val navFrom: String) : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            val url = webDetailView.webView.url ?: return false
            val activity = ActivityUtils.findActivity(toolbar.context)!!
            when (item.itemId) {
                R.id.url_action_open_in_browser -> activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                R.id.url_action_share_link -> activity.startActivity(Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), null))
                else -> return false
            }
            return true
        }
    }

    /** Goes back to the section the user came from, in place of the screen view is on. */
    open class SwitchAppClickListener(private val view: View, private val section: Section, private val navFrom: String?) : View.OnClickListener {
        override fun onClick(v: View) {
            val activity: Activity = ActivityUtils.findActivity(view.context)!!
            SectionLauncher.forSection(section).launch(activity, navFrom ?: "detail")
            activity.finish()
        }
    }

    companion object {
        const val SAVE_IMAGE_ITEM_ID = 0x5ae1
    }
}
