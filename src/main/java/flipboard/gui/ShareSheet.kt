/*
 * Builds, once at construction, a vertical list of text rows: a heading, a note when the user has
 * no magazines, one row per magazine, then cancel. Tapping a magazine sends the item's source URL
 * and title to that magazine on an IO thread and handles the reply on the main thread. Success
 * shows a toast and asks closeListener to close the sheet. A failed reply or an error shows a
 * generic error toast and leaves the sheet open. Cancel is passed to the listener set through
 * setDismissListener.
 */
package flipboard.gui

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo

/**
 * The sheet that flips an item (a page or an image) into one of the user's magazines.
 */
class ShareSheet(private val activity: Activity, private val section: Section?, private val item: FeedItem,
                 private val navFrom: String, private val closeListener: CloseListener) {

    interface CloseListener {
        fun onCloseRequested()
    }

    interface DismissListener {
        fun onDismiss()
    }

    private var dismissListener: DismissListener? = null

    private val sheetView = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(activity.getColorCompat(R.color.share_sheet_background))
        addView(row(activity.getString(R.string.action_sheet_add_to_magazine)))
        // Magazines are read once, so ones added later do not appear in this sheet.
        val magazines = FlipboardManager.instance.user.magazines()
        if (magazines.isEmpty()) {
            addView(row(activity.getString(R.string.share_sheet_no_magazines)))
        }
        magazines.forEach { magazine ->
            addView(row(magazine.title).apply { setOnClickListener { flipInto(magazine.remoteid) } })
        }
        // dismissListener is read at tap time, so setting it after construction works; with none
        // set, cancel does nothing.
        addView(row(activity.getString(R.string.cancel_button)).apply { setOnClickListener { dismissListener?.onDismiss() } })
    }

    private fun row(text: String?) = TextView(activity).apply {
        this.text = text
        setTextColor(activity.getColorCompat(R.color.white))
        // Twice the item spacing, applied on all four sides.
        val padding = resources.getDimensionPixelSize(R.dimen.item_space) * 2
        setPadding(padding, padding, padding, padding)
    }

    private fun flipInto(magazineId: String) {
        FlipboardManager.instance.flapClient.api.flip(magazineId, item.sourceURL, item.title)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe({
                    // A reply without success gets the same message as a network error, but the
                    // sheet stays open.
                    if (it.success) {
                        Toast.makeText(activity, R.string.share_sheet_flipped, Toast.LENGTH_SHORT).show()
                        closeListener.onCloseRequested()
                    } else {
                        Toast.makeText(activity, R.string.flip_error_generic, Toast.LENGTH_LONG).show()
                    }
                }, {
                    Toast.makeText(activity, R.string.flip_error_generic, Toast.LENGTH_LONG).show()
                })
    }

    fun setDismissListener(listener: DismissListener) {
        dismissListener = listener
    }

    /**
     * Always the same view built at construction.
     */
    fun getSheetView(): View = sheetView
}
