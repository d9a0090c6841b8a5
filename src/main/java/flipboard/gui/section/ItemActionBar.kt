/*
 * A horizontal bar that inflates item_action_bar into itself and shows an item's attribution and a
 * share button. bind must run for each item, because the share listener captures that item and its
 * URL. setInverted only recolors the two texts, and getActionView gives callers the share button
 * as action 0.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.setTextOrHide

/**
 * The bar under an item: who it is from and its actions. Action 0 shares the item's link.
 */
class ItemActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val attributionView: TextView
    private val shareButton: TextView

    init {
        orientation = HORIZONTAL
        LayoutInflater.from(context).inflate(R.layout.item_action_bar, this)
        attributionView = findViewById(R.id.item_action_bar_attribution)
        shareButton = findViewById(R.id.item_action_bar_share)
    }

    fun bind(section: Section, item: FeedItem) {
        // Falls back from the author's name to the source domain, then to the section's feed
        // title.
        attributionView.setTextOrHide(item.authorDisplayName ?: item.sourceDomain ?: section.getFeedTitle())
        val url = item.sourceURL
        shareButton.visibility = if (url != null) View.VISIBLE else View.GONE
        // The listener is set even when the button is hidden; a hidden button takes no taps, and a
        // later bind replaces the listener.
        shareButton.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, item.title).putExtra(Intent.EXTRA_TEXT, url)
            // With a null title, the chooser shows its default heading.
            context.startActivity(Intent.createChooser(send, null))
        }
    }

    /** Light text, for a dark background. */
    fun setInverted(inverted: Boolean) {
        val color = context.getColorCompat(if (inverted) R.color.text_white else R.color.gray_dark)
        attributionView.setTextColor(color)
        shareButton.setTextColor(color)
    }

    fun getActionView(actionId: Int): View? = if (actionId == 0) shareButton else null
}
