/*
 * Draws a Movie stretched to the drawable's bounds. While running, draw picks the frame from the
 * time since start, so the movie loops. Each draw then invalidates the drawable again, so drawing
 * goes on frame after frame. When stopped, it shows time 0. Alpha and colour filter go through one
 * shared paint.
 */
package flipboard.gui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Movie
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.os.SystemClock

/**
 * Plays an animated GIF, drawn frame by frame while running.
 */
class MovieDrawable(private val movie: Movie) : Drawable(), Animatable {
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var startTime = 0L
    private var running = false

    override fun draw(canvas: Canvas) {
        // A duration of 0 is clamped to 1 so the modulo cannot divide by zero, which keeps the
        // time at 0. For example, with a duration of 1000 and 2500 ms since start, the frame at
        // 500 is drawn.
        val duration = movie.duration().coerceAtLeast(1)
        movie.setTime(if (running) ((SystemClock.uptimeMillis() - startTime) % duration).toInt() else 0)
        canvas.save()
        // Scales the movie's pixel size onto the bounds; a zero movie size is clamped to 1.
        canvas.scale(bounds.width().toFloat() / movie.width().coerceAtLeast(1), bounds.height().toFloat() / movie.height().coerceAtLeast(1))
        movie.draw(canvas, bounds.left.toFloat(), bounds.top.toFloat(), paint)
        canvas.restore()
        // Requests the next draw, which keeps the animation looping; after stop, the loop ends at
        // the next draw.
        if (running) invalidateSelf()
    }

    override fun getIntrinsicWidth() = movie.width()

    override fun getIntrinsicHeight() = movie.height()

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    override fun start() {
        // Repeated start calls do not reset the start time or jump back to the first frame.
        if (!running) {
            running = true
            startTime = SystemClock.uptimeMillis()
            invalidateSelf()
        }
    }

    override fun stop() {
        running = false
    }

    override fun isRunning() = running
}
