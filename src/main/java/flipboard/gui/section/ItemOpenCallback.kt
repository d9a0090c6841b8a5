/*
 * Holds every argument needed to open a post and waits for ConfirmationHelper to report a
 * confirmation; only then does onConfirm forward them, in their stored order, to
 * ItemOpener.openItemFallback.
 */
package flipboard.gui.section

import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section
import flipboard.util.ConfirmationHelper

/**
 * The activity and imageView stay referenced for as long as this listener is kept, and nothing
 * runs if the confirmation never fires.
 */
class ItemOpenCallback(private val item: PostItem<FeedItem>,
                       private val section: Section,
                       private val position: Int,
                       private val activity: FlipboardActivity,
                       private val hasAuxImage: Boolean,
                       private val imageView: View?,
                       private val sourceNavFrom: String?) : ConfirmationHelper.OnConfirmListener {

    /**
     * When the confirmation completes, passes every stored argument unchanged to
     * ItemOpener.openItemFallback; imageView and sourceNavFrom may be null.
     */
    override fun onConfirm() {
        ItemOpener.openItemFallback(item, section, position, activity, hasAuxImage, imageView, sourceNavFrom)
    }
}
