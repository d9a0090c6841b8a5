/*
 * Inflates the board layout into a vertical LinearLayout and fills it once, at construction, from
 * the current user. It shows the "flipboard" account's icon, name and screen name, and lists the
 * user's magazine titles. A tap on a row launches that magazine with the navFrom value held at tap
 * time, so setNavFrom still applies after construction.
 */
package flipboard.gui.board

import android.app.Activity
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.SectionLauncher
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/**
 * The user's profile board: avatar, name and user name, and the user's magazines, each opening
 * its magazine.
 */
class BoardView(private val activity: Activity) : LinearLayout(activity) {
    /**
     * Stays "profile" until setNavFrom changes it.
     */
    private var navFrom = "profile"

    init {
        orientation = VERTICAL
        minimumWidth = resources.getDimensionPixelSize(R.dimen.side_panel_width)
        LayoutInflater.from(activity).inflate(R.layout.board_view, this)
        val user = FlipboardManager.instance.user
        // The account may be null; the avatar, name and user name then fall back to their
        // defaults.
        val account = user.getAccount("flipboard")
        val avatar = findViewById<ImageView>(R.id.board_avatar)
        // A missing account or icon gives the default avatar; otherwise the icon loads
        // circle-cropped, with the default shown as a placeholder.
        if (account?.icon == null) {
            avatar.setImageResource(R.drawable.avatar_default)
        } else {
            ImageManager.createBuilder(activity).circleCrop().placeholder(R.drawable.avatar_default).load(account.icon).into(avatar)
        }
        findViewById<TextView>(R.id.board_name).text = account?.name ?: activity.getString(R.string.fl_account_edit_title)
        findViewById<TextView>(R.id.board_username).text = account?.profile?.screenname ?: activity.getString(R.string.flipboard_account_username_placeholder_text)

        // The magazines are read once, and the adapter shows their titles in the same order, so a
        // row's position indexes this list.
        val magazines = user.magazines()
        val list = findViewById<ListView>(R.id.board_magazines)
        // The empty view shows while the list has no magazines.
        list.emptyView = findViewById(R.id.board_magazines_empty)
        list.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, magazines.map { it.title })
        list.setOnItemClickListener { _, _, position, _ ->
            val magazine = magazines[position]
            SectionLauncher.forSectionDetails(magazine.remoteid, magazine.title, magazine.service, magazine.feedType, magazine.imageURL).launch(activity, navFrom)
        }
    }

    /**
     * Where the board was opened from, passed on to the magazines it opens.
     */
    fun setNavFrom(navFrom: String) {
        this.navFrom = navFrom
    }
}
