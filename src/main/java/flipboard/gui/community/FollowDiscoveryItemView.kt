/*
 * Shows one follow suggestion and follows it on tap. setItem resolves the item's link to the
 * user's Section and fills in the title and description; the button's listener adds that section
 * as a favourite with "follow_discovery" as its source and, back on the main thread, passes this
 * view to the callback given through setOnFollow.
 */
package flipboard.gui.community

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.io.FavoritesRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread

/**
 * A row of the follow suggestions: the suggested section's title and description, and a follow
 * button that adds the section to the user's favourites, then tells onFollow.
 */
class FollowDiscoveryItemView(context: Context) : LinearLayout(context) {
    private val titleView: TextView
    private val descriptionView: TextView
    private val followButton: TextView
    /**
     * Null until setItem runs; a tap before then does nothing.
     */
    private var section: Section? = null
    private var onFollow: (FollowDiscoveryItemView) -> Unit = {}

    init {
        layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        LayoutInflater.from(context).inflate(R.layout.follow_discovery_item_view, this)
        titleView = findViewById(R.id.follow_discovery_item_title)
        descriptionView = findViewById(R.id.follow_discovery_item_description)
        followButton = findViewById(R.id.follow_discovery_item_follow)
        followButton.setOnClickListener {
            val section = section ?: return@setOnClickListener
            // The button is disabled while the request runs, so repeated taps don't add twice; it
            // is enabled again on success and on error, while onFollow runs only on success.
            followButton.isEnabled = false
            FavoritesRepository.addFavorite(section, "follow_discovery").observeOnMainThread().subscribe({
                followButton.isEnabled = true
                onFollow(this)
            }, {
                followButton.isEnabled = true
            })
        }
    }

    fun setItem(item: Section.FollowDiscoveryItem) {
        // The section comes from the current user's lookup for the link, not from the item itself.
        section = FlipboardManager.instance.user.getSectionForLink(item.link)
        titleView.text = item.link.title
        descriptionView.text = item.link.description
    }

    fun setOnFollow(onFollow: (FollowDiscoveryItemView) -> Unit) {
        this.onFollow = onFollow
    }
}
