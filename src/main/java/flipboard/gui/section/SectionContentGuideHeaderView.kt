/*
 * Builds the header from its inflated layout and lets the caller fill each part: the title text, a
 * description set through setTextOrHide, an options button whose visibility and click action are
 * set separately, and one of two avatar views. setAvatar picks at most one of the two image views,
 * hides the other, and loads the image into the chosen one with a circular crop. The views are
 * looked up once in init, so every setter depends on the layout's ids being present.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.Image
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager

/**
 * The head of the section switcher: the section's title, its description, an avatar beside the
 * title or above it, and an options button.
 */
class SectionContentGuideHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /**
     * HIDDEN hides both avatar views and the avatar text, and loads no image.
     */
    enum class AvatarDisplayType { SMALL_INLINE, LARGE_TOP, HIDDEN }

    private val titleView: TextView
    private val descriptionView: TextView
    private val smallAvatar: ImageView
    private val largeAvatar: ImageView
    private val avatarText: TextView
    private val optionsButton: View

    init {
        orientation = VERTICAL
        // Inflated into this view itself, so the lookups below find its children; they must come
        // after this call.
        LayoutInflater.from(context).inflate(R.layout.section_content_guide_header_view, this)
        titleView = findViewById(R.id.content_guide_header_title)
        descriptionView = findViewById(R.id.content_guide_header_description)
        smallAvatar = findViewById(R.id.content_guide_header_avatar_small)
        largeAvatar = findViewById(R.id.content_guide_header_avatar_large)
        avatarText = findViewById(R.id.content_guide_header_avatar_text)
        optionsButton = findViewById(R.id.content_guide_header_options)
    }

    fun setTitle(title: String?) {
        titleView.text = title
    }

    fun setDescription(description: CharSequence?) {
        descriptionView.setTextOrHide(description)
    }

    fun setOptionsButtonVisibility(visible: Boolean) {
        optionsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnOptionsClick(onClick: (View) -> Unit) {
        optionsButton.setOnClickListener(onClick)
    }

    /**
     * Shows image as a small avatar before the title, a large one above it, or none; text goes
     * beside the small avatar.
     */
    fun setAvatar(type: AvatarDisplayType, image: Image? = null, text: String? = null) {
        val shown = when (type) {
            AvatarDisplayType.SMALL_INLINE -> smallAvatar
            AvatarDisplayType.LARGE_TOP -> largeAvatar
            AvatarDisplayType.HIDDEN -> null
        }
        // Compares by identity: for LARGE_TOP the large view shows and the small one goes; for
        // HIDDEN neither view matches null, so both go.
        listOf(smallAvatar, largeAvatar).forEach { it.visibility = if (it === shown) View.VISIBLE else View.GONE }
        // The caption belongs only to the inline avatar; for the other types null is passed,
        // whatever text was given.
        avatarText.setTextOrHide(if (type == AvatarDisplayType.SMALL_INLINE) text else null)
        if (shown != null) {
            ImageManager.createBuilder(context).circleCrop().load(image).into(shown)
        }
    }
}
