/*
 * Builds one row of a reorderable favorites list from an inflated layout: image, title and title
 * icon at the start, and remove button and reorder handle at the end. onMeasure first measures the
 * four fixed children and adds up their widths with margins, so the title gets only the space left
 * over. onLayout places the start group forward from one edge and the end pair backward from the
 * other, swapping the edges in right-to-left layouts.
 */
package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.MarginAwareFrameLayout
import flipboard.gui.bindView
import flipboard.toolbox.getColorCompat

internal class ReorderItemView(context: Context) : MarginAwareFrameLayout(context) {

    val itemImageView: ImageView by bindView(R.id.favorites_reorder_item_image)

    val titleTextView: TextView by bindView(R.id.favorites_reorder_item_title_text)

    val titleIconView: View by bindView(R.id.favorites_reorder_item_title_icon)

    val removeButton: View by bindView(R.id.favorites_remove_icon)

    val reorderHandleView: View by bindView(R.id.favorites_reorder_icon)

    init {

        inflate(context, R.layout.favorites_reorder_item_view, this)

        setBackgroundColor(context.getColorCompat(R.color.background_light))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // no complex layout -- align child widgets in single row

        // image view at start
        var occupiedWidth = 0
        measureChildWithMargins(itemImageView, widthMeasureSpec, heightMeasureSpec)
        occupiedWidth += Measurements.widthWithMargins(itemImageView)

        // icon after title
        measureChildWithMargins(titleIconView, widthMeasureSpec, heightMeasureSpec)
        occupiedWidth += Measurements.widthWithMargins(titleIconView)

        // remove button at end
        measureChildWithMargins(removeButton, widthMeasureSpec, heightMeasureSpec)
        occupiedWidth += Measurements.widthWithMargins(removeButton)

        // reorder handle at end
        measureChildWithMargins(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        // occupiedWidth now covers all four fixed children and is passed as the width already used
        // when measuring the title. For example, with 400 px available and 160 px occupied, the
        // title gets at most 240 px minus its own margins.
        occupiedWidth += Measurements.widthWithMargins(reorderHandleView)

        // title takes the remaining width
        measureChildWithMargins(titleTextView, widthMeasureSpec, occupiedWidth, heightMeasureSpec, 0)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The start edge is x = 0 normally and x = width in right-to-left layouts; the advance
        // each placed child returns is added to move past it.
        var currentX = if (rtl) width else 0

        // image view at start
        currentX += layoutHorizontal(itemImageView, currentX, 0, height, Gravity.CENTER_VERTICAL, rtl)

        // title after image
        currentX += layoutHorizontal(titleTextView, currentX, 0, height, Gravity.CENTER_VERTICAL, rtl)

        // icon after title
        layoutHorizontal(titleIconView, currentX, 0, height, Gravity.CENTER_VERTICAL, rtl)

        // reorder handle and remove button at end
        currentX = if (rtl) 0 else width
        // The end pair restarts from the opposite edge, so the handle sits at the very end and the
        // remove button just inside it.
        currentX += layoutFromEnd(reorderHandleView, currentX, height, rtl)
        layoutFromEnd(removeButton, currentX, height, rtl)
    }
}
