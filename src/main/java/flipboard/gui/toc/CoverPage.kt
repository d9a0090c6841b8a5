package flipboard.gui.toc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/**
 * The cover before the contents: the image and title of the first of the user's sections that has
 * an image.
 */
class CoverPage(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setup() {
        val section = FlipboardManager.instance.user.sections.firstOrNull { it.info.imageUrl != null }
        findViewById<TextView>(R.id.cover_page_title).text = section?.feedTitle ?: context.getString(R.string.flipboard_app_title)
        section?.let { ImageManager.createBuilder(context).load(it.info.imageUrl).into(findViewById<ImageView>(R.id.cover_page_image)) }
    }
}
