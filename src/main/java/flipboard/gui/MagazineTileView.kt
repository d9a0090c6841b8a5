package flipboard.gui

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R

/**
 * A magazine's tile: its image, with its title, subtitle, private and type icons and an options
 * button along the bottom.
 */
class MagazineTileView(context: Context) : FrameLayout(context) {
    val backgroundImageView: FLMediaView
    val privateIconView: ImageView
    val typeIconView: ImageView
    val titleTextView: TextView
    val subtitleTextView: TextView
    val optionsIconView: ImageView

    init {
        LayoutInflater.from(context).inflate(R.layout.magazine_tile, this)
        backgroundImageView = findViewById(R.id.magazine_tile_image)
        privateIconView = findViewById(R.id.magazine_tile_private)
        typeIconView = findViewById(R.id.magazine_tile_type)
        titleTextView = findViewById(R.id.magazine_tile_title)
        subtitleTextView = findViewById(R.id.magazine_tile_subtitle)
        optionsIconView = findViewById(R.id.magazine_tile_options)
    }
}
