package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView
import flipboard.app.R
import flipboard.io.FavoritesRepository
import flipboard.service.Section
import flipboard.toolbox.getColorCompat
import flipboard.toolbox.observeOnMainThread

/**
 * Follows or unfollows its section with a tap. A followed section is one of the user's favorites.
 * Inverted is the look for a dark background.
 */
class FollowButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    private var section: Section? = null
    private var from = "follow_button"
    private var inverted = false

    init {
        gravity = Gravity.CENTER
        val padding = resources.getDimensionPixelSize(R.dimen.item_space)
        setPadding(padding, 0, padding, 0)
        setOnClickListener { toggle() }
        updateState()
    }

    fun setInverted(inverted: Boolean) {
        this.inverted = inverted
        updateState()
    }

    fun setSection(section: Section) {
        this.section = section
        updateState()
    }

    fun setFrom(from: String) {
        this.from = from
    }

    private fun updateState() {
        val following = section?.let { FavoritesRepository.containsSection(it) } ?: false
        setText(if (following) R.string.following_button else R.string.follow_button)
        setBackgroundColor(context.getColorCompat(if (following) R.color.brand_red else android.R.color.transparent))
        setTextColor(context.getColorCompat(if (inverted || following) R.color.white else R.color.true_black))
    }

    private fun toggle() {
        val section = section ?: return
        isEnabled = false
        val change = if (FavoritesRepository.containsSection(section)) {
            FavoritesRepository.removeFavorites(listOf(section), from)
        } else {
            FavoritesRepository.addFavorite(section, from)
        }
        change.observeOnMainThread().subscribe({
            isEnabled = true
            updateState()
        }, {
            isEnabled = true
            updateState()
        })
    }
}
