package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * The comments of an item. For now it shows the item the comments are about.
 */
class CommentsActivity : FlipboardActivity() {

    override val pageName: String get() = "social_card"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = FlipboardManager.instance.user.findSectionByRemoteId(intent.getStringExtra("extra_section_id"))
        val item = section?.findItemById(intent.getStringExtra("extra_current_item"))
        setContentView(TextView(this).apply {
            id = android.R.id.text1
            text = item?.title ?: item?.text
        })
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, section: Section, item: FeedItem, navFrom: String?, openedFromLink: Boolean): Intent =
                Intent(context, CommentsActivity::class.java)
                        .putExtra("extra_section_id", section.feed.remoteid)
                        .putExtra("extra_current_item", item.id)
                        .putExtra("flipboard_nav_from", navFrom)
                        .putExtra("extra_opened_from_link", openedFromLink)
    }
}
