/*
 * Draws a scaled mock-up of one page template: a gray page shaped like the screen in the chosen
 * orientation, with each template area drawn as an inset, numbered rectangle. Areas are colored in
 * a red, green, blue cycle when numbered is true, and light gray otherwise.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.toolbox.ActivityUtils

@SuppressLint("ViewConstructor")
internal class PageTemplatePreview(context: Context, private val template: SectionPageTemplate, private val landscape: Boolean, private val numbered: Boolean) : View(context) {
    private val paint = Paint().apply {
        textSize = 32 * resources.displayMetrics.density
        typeface = FlipboardManager.instance.floatingLabelTypeface
        ActivityUtils.configurePaint(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the offered width is used; the height spec is ignored and the height follows from
        // the screen's long-to-short ratio.
        val prevWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val sysWidth = ActivityUtils.screenWidth()
        val sysHeight = ActivityUtils.screenHeight()
        val aspectRatio = Math.max(sysWidth, sysHeight).toFloat() / Math.min(sysWidth, sysHeight)
        if (landscape) {
            // The view becomes wider than it is tall, e.g. width 400 gives height 225.
            setMeasuredDimension(prevWidth, (prevWidth / aspectRatio).toInt())
        } else {
            // Portrait inverts the ratio, e.g. width 400 at 16:9 gives height 711.
            setMeasuredDimension(prevWidth, (prevWidth * aspectRatio).toInt())
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        var unit: Int
        var i = 0
        for (region in template.getAreas(landscape)) {
            // Area coordinates are fractions of the page, so they are scaled by the view's pixel
            // size.
            val x1 = region.getX(landscape) * width
            val y1 = region.getY(landscape) * height
            val x2 = x1 + region.getWidth(landscape) * width
            val y2 = y1 + region.getHeight(landscape) * height

            val fillColor: Int = if (numbered) {
                // Cycle through red, green and blue, with a different shade for every three areas
                unit = (i / 3 * 60) % 128 + 128
                when (i % 3) {
                    0 -> Color.rgb(unit, 0, 0)
                    1 -> Color.rgb(0, unit, 0)
                    else -> Color.rgb(0, 0, unit)
                }
            } else {
                Color.LTGRAY
            }

            paint.color = fillColor
            // The 2 px inset on each side leaves a gray border between neighbouring areas.
            canvas.drawRect((x1 + 2), (y1 + 2), x2 - 2, y2 - 2, paint)

            paint.color = Color.WHITE
            val text = (i + 1).toString()
            val textX = x1 + (x2 - x1) / 2 - paint.measureText(text) / 2
            // Adding half the text size to the middle places the baseline so the digits sit
            // roughly centered vertically.
            val textY = y1 + (y2 - y1) / 2 + paint.textSize / 2
            canvas.drawText(text, textX, textY, paint)
            i++
        }
        super.onDraw(canvas)
    }
}
