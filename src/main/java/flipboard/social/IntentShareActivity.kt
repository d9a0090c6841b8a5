/*
 * Opens the share sheet for a feed item named in the launching intent, with nothing else on
 * screen. onCreate finds the section by remote id and the item within it. If the item isn't there,
 * it opens the intent's source_url instead and finishes. onResume makes dismissing the bottom
 * sheet finish the activity, then passes item, section and the nav origin to
 * ItemActions.shareItem.
 */
package flipboard.social

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ItemActions

class IntentShareActivity : FlipboardActivity() {

    private lateinit var item: FeedItem
    private lateinit var section: Section
    private lateinit var navFrom: String

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sectionId = intent.getStringExtra("extra_section_id")
        // If the user doesn't follow the section, a bare Section is built from the id, so
        // `section` is always set before the item lookup.
        this.section = FlipboardManager.instance.user.findSectionByRemoteId(sectionId) ?: Section(TocSection(sectionId))

        val item = this.section.findItemById(intent.getStringExtra("item_id"))
        if (item == null) {
            // The item isn't in the section: fall back to opening the source_url param
            val url = intent.getStringExtra("source_url")
            if (url != null) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            // Finishing inside onCreate skips onResume, which would otherwise read `item` and
            // `navFrom` before they are set.
            finish()
            return
        }
        setUpWindow()
        // An empty View plus a transparent sheet background leaves only the share sheet visible.
        setContentView(View(this))
        bottomSheetLayout.setBackgroundColor(Color.TRANSPARENT)
        bottomSheetLayout.setDefaultViewTransformer(null)
        this.item = item
        navFrom = intent.getStringExtra("flipboard_nav_from")
    }

    override fun onResume() {
        super.onResume()
        // With no other content on screen, closing the sheet ends the activity.
        bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(sheetLayout: BottomSheetLayout) {
                finish()
            }
        })
        ItemActions.shareItem(this, item, section, navFrom, false)
    }

    override val pageName: String
        get() = "intent_share"
}
